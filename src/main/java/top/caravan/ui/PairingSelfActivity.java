/*
 * Shows this device's pairing QR code and ID, and while the activity is started it listens for
 * pair and unpair requests addressed to that ID. The QR content is a QrPairingPayload serialized
 * with toJson, which the scanner screen reads back with QrPairingPayload.parse. A PAIR request
 * from another device records it, opens the manager screen for that device and closes this screen.
 * A static weak reference lets other code close the screen through closeIfOpen.
 */
package top.caravan.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.lang.ref.WeakReference;

import top.caravan.R;
import top.caravan.core.LocalStore;
import top.caravan.core.Protocol;
import top.caravan.core.Subscription;
import top.caravan.core.firebase.FirebasePairingRequests;
import top.caravan.ui.manager.ManagerIntents;

public class PairingSelfActivity extends AppCompatActivity {
    /**
     * Extras read in onCreate: the ID to advertise and an optional title and name.
     */
    public static final String EXTRA_DEVICE_ID = "top.caravan.DEVICE_ID";
    public static final String EXTRA_DEVICE_NAME = "top.caravan.DEVICE_NAME";
    /**
     * Weak so the static field does not keep a finished activity alive; it is set in onStart and
     * cleared in onStop.
     */
    private static WeakReference<PairingSelfActivity> currentActivity;

    private LocalStore pairLocalStore;
    private String deviceId;
    /**
     * Exists only between onStart and onStop, so requests are handled only while the screen is
     * visible.
     */
    private Subscription pairingRequestSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_self);
        pairLocalStore = new LocalStore(this);
        View backdropView = findViewById(R.id.selfBackdropView);
        TextView titleView = findViewById(R.id.selfTitleView);
        ImageView qrView = findViewById(R.id.selfQrView);
        TextView pairingIdView = findViewById(R.id.selfPairingIdView);
        Button selfCloseButton = findViewById(R.id.selfCloseButton);
        String deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        // The normalized ID is used both in the QR code and to ignore requests that come from this
        // same ID.
        deviceId = pairLocalStore.normalizeDeviceId(getIntent().getStringExtra(EXTRA_DEVICE_ID));
        titleView.setText(deviceName);
        String displayDeviceId = pairLocalStore.getDisplayDeviceId(deviceId);
        // Falls back to the stored device name when the extra is missing or empty, but the title
        // still shows the raw extra.
        String localDeviceName = deviceName == null || deviceName.isEmpty() ? pairLocalStore.getDeviceName() : deviceName;
        pairingIdView.setText(displayDeviceId);
        Protocol.QrPairingPayload payload = new Protocol.QrPairingPayload(
                deviceId,
                localDeviceName,
                Protocol.CURRENT_VERSION
        );
        // If encoding fails, the image view is left without a bitmap, while the typed ID remains
        // visible.
        Bitmap qrBitmap = createQrBitmap(payload.toJson());
        if (qrBitmap != null) {
            qrView.setImageBitmap(qrBitmap);
        }
        backdropView.setOnClickListener(view -> finish());
        selfCloseButton.setOnClickListener(view -> finish());
        selfCloseButton.setSelected(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        currentActivity = new WeakReference<>(this);
        // Uses the application context so the subscription does not hold this activity; onStop
        // cancels it.
        pairingRequestSubscription = FirebasePairingRequests.observe(
                getApplicationContext(),
                deviceId,
                this::handlePairingRequest
        );
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pairingRequestSubscription != null) {
            pairingRequestSubscription.cancel();
            pairingRequestSubscription = null;
        }
        currentActivity = null;
    }

    /**
     * Clears the reference first so that a second call does nothing, and only finishes an activity
     * that is not already finishing or destroyed.
     */
    public static void closeIfOpen() {
        WeakReference<PairingSelfActivity> reference = currentActivity;
        PairingSelfActivity activity = reference == null ? null : reference.get();
        currentActivity = null;
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.finish();
        }
    }

    /**
     * A request is ignored if its source ID normalizes to empty or equals this device's own ID.
     * UNPAIR removes the stored pairing, PAIR stores it and hands off to the manager, and other
     * types are ignored.
     */
    private void handlePairingRequest(FirebasePairingRequests.Request request) {
        // A started manager gets the same request and closes this screen (closeIfOpen) before
        // opening its own manager, so a closing screen must not open a second one.
        if (isFinishing()) {
            return;
        }
        if (request.type() == FirebasePairingRequests.RequestType.UNPAIR) {
            String requesterDeviceId = pairLocalStore.normalizeDeviceId(request.sourceDeviceId());
            if (!requesterDeviceId.isEmpty() && !requesterDeviceId.equals(deviceId)) {
                pairLocalStore.removePairedDeviceId(requesterDeviceId);
            }
        } else if (request.type() == FirebasePairingRequests.RequestType.PAIR) {
            String requesterDeviceId = pairLocalStore.normalizeDeviceId(request.sourceDeviceId());
            if (!requesterDeviceId.isEmpty() && !requesterDeviceId.equals(deviceId)) {
                pairLocalStore.rememberPairedDeviceId(requesterDeviceId);
                Intent intent = ManagerIntents.createPairIntent(this, requesterDeviceId);
                // With CLEAR_TOP, a manager activity that is already in the task is brought
                // forward and the activities above it are removed, so no duplicate is created.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Encodes a square QR matrix whose size is the pairing_qr_size dimension in pixels, and copies
     * it pixel by pixel into a bitmap using the theme's text color for set modules and the surface
     * color for the rest. Any exception gives null.
     */
    private Bitmap createQrBitmap(String content) {
        try {
            int size = getResources().getDimensionPixelSize(R.dimen.pairing_qr_size);
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y)
                            ? getColor(R.color.caravan_text)
                            : getColor(R.color.caravan_surface));
                }
            }
            return bitmap;
        } catch (Exception exception) {
            return null;
        }
    }
}
