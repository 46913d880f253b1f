/*
 * Lets the user pair with another device, either by scanning its QR code with the camera or by
 * typing its ID, and returns the chosen ID to the caller through the result Intent. Scanned text
 * and typed text both go through readPairingDeviceId, and any non-empty ID ends in
 * completePairing, which sets RESULT_OK and finishes. Camera access is checked again on every
 * resume: the system dialog is shown automatically only once, and after that the permission
 * message asks the user to tap it.
 */
package top.caravan.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import top.caravan.R;
import top.caravan.core.LocalStore;
import top.caravan.core.Protocol;

public class PairingScannerActivity extends AppCompatActivity {
    /**
     * Key under which the normalized device ID is put into the RESULT_OK Intent.
     */
    public static final String EXTRA_DEVICE_ID = "top.caravan.DEVICE_ID";

    private DecoratedBarcodeView barcodeView;
    private EditText pairingIdInput;
    private TextView permissionMessageView;
    private LocalStore pairLocalStore;
    /**
     * Set once an ID is accepted, so frames that decodeContinuous keeps delivering before finish()
     * takes effect cannot start a second completion.
     */
    private boolean pairingCompleted;
    /**
     * Limits the automatic permission dialog to one per activity instance; the dialog itself
     * pauses and resumes the activity, so without this flag onResume would launch it again after a
     * denial.
     */
    private boolean cameraPermissionRequested;
    /**
     * Continuous decoding reports the same code on every frame, so this keeps the
     * incompatible-version toast to one per activity instance.
     */
    private boolean incompatibleVersionShown;
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    private final BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (pairingCompleted || result == null || result.getText() == null) {
                return;
            }
            // An incompatible payload yields an empty ID, so nothing happens here and the scanner
            // keeps running.
            String deviceId = readPairingDeviceId(result.getText());
            if (!deviceId.isEmpty()) {
                // Shows the display form of the ID in the input field, while the normalized form
                // is what gets returned.
                pairingIdInput.setText(pairLocalStore.getDisplayDeviceId(deviceId));
                completePairing(deviceId);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_scanner);
        pairLocalStore = new LocalStore(this);
        View backdropView = findViewById(R.id.pairingBackdropView);
        barcodeView = findViewById(R.id.pairingBarcodeView);
        pairingIdInput = findViewById(R.id.pairingIdInput);
        permissionMessageView = findViewById(R.id.pairingPermissionMessageView);
        Button pairButton = findViewById(R.id.pairButton);
        pairButton.setSelected(true);
        pairButton.setOnClickListener(view -> {
            String manualValue = pairingIdInput.getText() == null
                    ? ""
                    : pairingIdInput.getText().toString();
            // Typed text is parsed the same way as scanned text, so a pasted payload works as well
            // as a bare ID; an empty field ends in the invalid-ID toast.
            completePairing(readPairingDeviceId(manualValue));
        });
        backdropView.setOnClickListener(view -> finish());
        permissionMessageView.setOnClickListener(view -> requestCameraPermission(true));
        // The launcher is registered in onCreate because AndroidX only allows registration before
        // the activity is started.
        cameraPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (granted) {
                        startScanning();
                    } else {
                        showPermissionMessage();
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking on every resume means that when the user comes back from app settings with the
        // permission granted, scanning starts without any further tap.
        requestCameraPermission(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera while the activity is not in the foreground; startScanning resumes it.
        barcodeView.pause();
    }

    private void startScanning() {
        permissionMessageView.setVisibility(View.GONE);
        barcodeView.setVisibility(View.VISIBLE);
        // The callback is attached before resume() so that decoding results from the first frames
        // are delivered.
        barcodeView.decodeContinuous(barcodeCallback);
        barcodeView.resume();
    }

    private void showPermissionMessage() {
        permissionMessageView.setVisibility(View.VISIBLE);
        barcodeView.setVisibility(View.GONE);
    }

    /**
     * Runs scanning if the permission is granted, asks once automatically, and otherwise only
     * shows the message unless the user tapped it.
     */
    private void requestCameraPermission(boolean userInitiated) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startScanning();
        } else if (!cameraPermissionRequested) {
            cameraPermissionRequested = true;
            cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA);
        } else if (userInitiated) {
            // After a denial, a true rationale means the system dialog can still appear. False
            // means it will not appear again, so only the settings screen can grant the
            // permission.
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA);
            } else {
                openAppSettings();
            }
        } else {
            showPermissionMessage();
        }
    }

    /**
     * A null or empty ID shows a toast and keeps the activity open; only a non-empty ID sets the
     * completion flag and returns a result.
     */
    private void completePairing(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            showToast(getString(R.string.pairing_invalid_id));
            return;
        }
        pairingCompleted = true;
        Intent result = new Intent();
        result.putExtra(EXTRA_DEVICE_ID, deviceId);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Text that does not parse as a QR payload is treated as a raw ID, for example a typed ID that
     * is passed straight to normalizeDeviceId. A parsed payload that fails isCompatible returns an
     * empty string, which completePairing rejects.
     */
    private String readPairingDeviceId(String value) {
        Protocol.QrPairingPayload payload = Protocol.QrPairingPayload.parse(value);
        if (payload == null) {
            return pairLocalStore.normalizeDeviceId(value);
        }
        if (!payload.isCompatible()) {
            if (!incompatibleVersionShown) {
                incompatibleVersionShown = true;
                showToast(getString(R.string.pairing_incompatible_version));
            }
            return "";
        }
        return pairLocalStore.normalizeDeviceId(payload.deviceId());
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void openAppSettings() {
        // Opens this app's own details page in system settings, identified by a package: URI built
        // from getPackageName().
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }
}
