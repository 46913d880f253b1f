/*
 * Runs the manager screen for one pair of devices. It takes the peer id from the launching intent,
 * falling back to a pair with this device itself, binds the view blocks, and gets a shared
 * connection session from PairConnectionProvider. onStart subscribes to remote connection state,
 * incoming pairing requests and annotation transfers, and then connects; onStop cancels those
 * subscriptions and disconnects. Each remote-state update swaps in the current PairSession and
 * re-observes its pair state. Pair state flows through renderState into the device cards, action
 * block and file lists, and it also drives requested-file reporting, annotation syncing and
 * opening the viewer. Switching peers starts a fresh manager activity for the new peer id and
 * finishes this one.
 */
package top.caravan.ui.manager;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import top.caravan.R;
import top.caravan.core.AnnotationBundle;
import top.caravan.core.LocalStore;
import top.caravan.core.PairConnectionProvider;
import top.caravan.core.PairRemoteState;
import top.caravan.core.PairSession;
import top.caravan.core.Protocol;
import top.caravan.core.Subscription;
import top.caravan.core.firebase.FirebaseAnnotationTransfers;
import top.caravan.core.firebase.FirebaseDevicePresence;
import top.caravan.core.firebase.FirebasePairingRequests;
import top.caravan.ui.PairingScannerActivity;
import top.caravan.ui.PairingSelfActivity;
import top.caravan.ui.ViewerActivity;

// Coordinates manager UI state from the active peer connection and Firebase requests.
// UI classes hold presentation layout only; this activity owns state and side effects.
public class ManagerActivity extends AppCompatActivity {
    /**
     * Caps the count passed to renderRecentFiles while the full list is still passed. For example,
     * 14 stored recent files render with a count of 10, and 3 files render with a count of 3.
     */
    private static final int RECENT_FILES_LIMIT = 10;

    /**
     * The view blocks and containers below are reassigned by bindViews after every setContentView,
     * in both onCreate and onConfigurationChanged, so any reference taken before a rebuild points
     * at the old layout.
     */
    private ManagerActionBlock managerActionBlock;
    private ManagerHeaderBlock managerHeaderBlock;
    /**
     * Hosts the files sheet (recent, favorite and library tabs); it is made visible on every mode
     * change and is the view ManagerFilesBlock wraps.
     */
    private View compactContainer;
    /**
     * Null when the inflated layout has no managerFullBlock. In that case managerDevicesBlock is
     * null too, device cards are skipped, and the header chips are always shown instead.
     */
    private View fullContainer;
    private ManagerFilesBlock managerFilesBlock;
    private ManagerDevicesBlock managerDevicesBlock;
    private View topAreaContainer;
    private View topContentPanel;
    // Device id connecting this screen to the peer being managed.
    private String peerDeviceId;
    // Current manager screen mode; COMPACT while the files sheet is expanded.
    private LocalStore.ManagerScreen currentScreen = LocalStore.ManagerScreen.FULL;
    // Local store for device identity, files and annotations.
    private LocalStore pairLocalStore;
    // Current pair connection/session exposed by the process-wide connection provider.
    private PairConnectionProvider.Session session;
    // Current PairSession; replaced only when the connection provider returns a new session object.
    private PairSession pairSession;
    // True between onStart and onStop.
    private boolean started;
    // True after requesting Viewer for this manager instance.
    private boolean viewerRequested;
    // Pair change subscription for the current peer.
    private Subscription pairSubscription;
    // Remote-state subscription for connection status.
    private Subscription remoteStateSubscription;
    // Incoming request subscription for this device.
    private Subscription pairingRequestSubscription;
    // Incoming annotation-transfer subscription for this device.
    private Subscription annotationTransferSubscription;
    /**
     * Presence publication for this device; it is created in onStart only while the screen shows a
     * self-pair, and cancelled in onStop.
     */
    private Subscription selfPresenceSubscription;
    /**
     * Watches the remembered paired device ids, read once in onStart, and calls
     * handleRememberedDeviceOnline when one appears online.
     */
    private Subscription rememberedDevicesSubscription;
    // Launcher for the PDF document picker.
    private ActivityResultLauncher<Intent> openDocumentLauncher;
    // Launcher for the library folder picker.
    private ActivityResultLauncher<Intent> openLibraryLauncher;
    // Launcher for the pairing QR scanner.
    private ActivityResultLauncher<Intent> pairingLauncher;
    /**
     * Launcher for the create-document picker that receives the exported annotation JSON.
     */
    private ActivityResultLauncher<Intent> exportAnnotationsLauncher;
    // True while the file picker was opened to locate the peer's requested file.
    private boolean locatingMissedFile;
    /**
     * Requested-file name captured when the export picker opens and cleared when its result
     * arrives, so the JSON written belongs to the file that was current at launch even if the
     * state changed meanwhile.
     */
    private String exportAnnotationsRequestedFileName;
    // Current device identity within the pair state.
    private String currentDeviceId;
    // Last rendered non-null domain state, reused when configuration changes recreate views.
    private Protocol.PairState currentState;
    // Last non-null remote state, reused when configuration changes recreate views.
    private PairRemoteState currentRemoteState = new PairRemoteState(false, null);
    // Previous device count, used to close self-pair after the second device appears.
    private int lastDeviceCount;
    // Guards async callbacks from starting duplicate pair switches.
    private boolean switchingPair;
    /**
     * False while tabs are being set up. The tab callback fired by setupTabs then only stores the
     * choice and does not render against half-bound views.
     */
    private boolean filesTabSelectionReady;
    /**
     * Latest annotation transfer from the current peer that is waiting for a pair state whose
     * requested file matches; a newer transfer overwrites it.
     */
    private FirebaseAnnotationTransfers.Transfer pendingAnnotationTransfer;
    /**
     * Requested file that the key set below belongs to; when the file changes, the set is cleared.
     */
    private String publishedAnnotationTransferFileName;
    /**
     * Keys of annotation transfers already sent, in the form
     * "file|updatedAt|contentHash|byteSize|targetDeviceId". Repeated state callbacks skip keys
     * already present, and a key is removed again on export or publish failure so the next state
     * retries it.
     */
    private final Set<String> publishedAnnotationTransferKeys = new HashSet<>();

    /**
     * Runs once per instance. The pair id must be known before the layout is inflated, because a
     * missing id ends the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Screen entry -> load activity view, install observers, and open the selected pair.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // LocalStore is created first because both the peer id fallback and the session lookup
        // need this device's id.
        pairLocalStore = new LocalStore(this);
        peerDeviceId = ManagerIntents.getPeerDeviceId(intent);
        currentDeviceId = pairLocalStore.getDeviceId();
        // With no peer id in the intent, a pair intent aimed at this device's own id is built and
        // stored with setIntent, so later getIntent calls see the self-pair id.
        if (peerDeviceId == null || peerDeviceId.isEmpty()) {
            Intent fallbackIntent = ManagerIntents.createPairIntent(this, pairLocalStore.getDeviceId());
            setIntent(fallbackIntent);
            peerDeviceId = ManagerIntents.getPeerDeviceId(fallbackIntent);
        }
        // The check is repeated because the fallback intent can still produce a null or empty id,
        // for example when the local device id is empty.
        if (peerDeviceId == null || peerDeviceId.isEmpty()) {
            // A missing pair id cannot start manager mode from this screen.
            finish();
            return;
        }
        // Views and listeners are bound before the session lookup and the first render, since
        // rendering writes straight into the bound blocks.
        setContentView(R.layout.activity_manager);
        bindViews();
        bindListeners();
        // The session is fetched by peer id and local id. pairSession stays null until
        // handleRemoteState reads the session's current connection.
        session = PairConnectionProvider.get(
                getApplicationContext(),
                peerDeviceId,
                pairLocalStore.getDeviceId()
        );

        // AndroidX requires registerForActivityResult to be called before the activity reaches
        // STARTED, so all four launchers are registered here rather than on demand.
        openDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleOpenFileResult(result.getResultCode(), result.getData())
        );
        openLibraryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleOpenLibraryResult(result.getResultCode(), result.getData())
        );
        pairingLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handlePairingResult(result.getResultCode(), result.getData())
        );
        exportAnnotationsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleExportAnnotationsResult(result.getResultCode(), result.getData())
        );

        // Cleared so the tab callback triggered by setupTabs only records the tab. The flag is set
        // again after the first full render.
        filesTabSelectionReady = false;
        managerFilesBlock.setupTabs(pairLocalStore.getDefaultFilesTab());
        managerFilesBlock.setSheetExpanded(false);
        // applyDefaultStartSection goes through setManagerScreen, which already renders once. The
        // following call renders again with the same inputs.
        applyDefaultStartSection();
        renderCurrentPairScreen();
        filesTabSelectionReady = true;
    }

    /**
     * Subscriptions made here are matched one for one by the cancellations in onStop.
     */
    @Override
    protected void onStart() {
        // Foreground entry -> observe live pair state and connect this device.
        super.onStart();
        started = true;
        // Each foreground entry resets the viewer latch, so a pair state that still allows viewing
        // requests the viewer again after the user returns.
        viewerRequested = false;
        // Does nothing unless the screen is a self-pair, because presence and remembered-device
        // watching are only used to find a partner.
        startSelfPresence();
        // Remote-state callbacks are what set pairSession and start pair-state observation, so
        // pair state is not rendered live until the first callback arrives.
        remoteStateSubscription = session.observeRemoteState(this::handleRemoteState);
        pairingRequestSubscription =
                FirebasePairingRequests.observe(
                        getApplicationContext(),
                        pairLocalStore.getDeviceId(),
                        this::handlePairingRequest
                );
        annotationTransferSubscription =
                FirebaseAnnotationTransfers.observe(
                        getApplicationContext(),
                        pairLocalStore.getDeviceId(),
                        this::handleAnnotationTransfer
                );
        // Connect is called after all observers are registered, with this device's display name.
        session.connect(pairLocalStore.getDeviceName());
    }

    /**
     * Runs after onStart on every return. It picks up a default tab or library changes made in
     * other screens, such as settings.
     */
    @Override
    protected void onResume() {
        // Return entry -> refresh tab choice and local state that may have changed while away.
        super.onResume();
        // Re-applies the stored default tab. handleFilesTabSelected then re-records it and renders
        // if setup has finished.
        managerFilesBlock.selectDefaultTab(pairLocalStore.getDefaultFilesTab());
        renderCurrentPairScreen();
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles;
     * otherwise the activity is recreated and onCreate runs again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Configuration change -> rebuild views and re-render cached state.
        super.onConfigurationChanged(newConfig);
        filesTabSelectionReady = false;
        setContentView(R.layout.activity_manager);
        bindViews();
        bindListeners();
        managerFilesBlock.setupTabs(pairLocalStore.getDefaultFilesTab());
        // Unlike onCreate, the sheet state comes from the in-memory currentScreen rather than the
        // stored default start section.
        managerFilesBlock.setSheetExpanded(currentScreen == LocalStore.ManagerScreen.COMPACT);
        // Renders from the cached currentState and currentRemoteState, since no new callback
        // arrives for a view rebuild.
        renderCurrentPairScreen();
        filesTabSelectionReady = true;
    }

    /**
     * Undoes onStart. The pairSession reference is kept, but its subscription is dropped, which
     * makes the next handleRemoteState re-observe it.
     */
    @Override
    protected void onStop() {
        // Background entry -> stop UI and provider observations for this activity instance.
        super.onStop();
        // Cleared first so callbacks that arrive during teardown are ignored by their started
        // checks.
        started = false;
        if (remoteStateSubscription != null) {
            remoteStateSubscription.cancel();
            remoteStateSubscription = null;
        }
        if (pairingRequestSubscription != null) {
            pairingRequestSubscription.cancel();
            pairingRequestSubscription = null;
        }
        if (annotationTransferSubscription != null) {
            annotationTransferSubscription.cancel();
            annotationTransferSubscription = null;
        }
        if (selfPresenceSubscription != null) {
            selfPresenceSubscription.cancel();
            selfPresenceSubscription = null;
        }
        if (rememberedDevicesSubscription != null) {
            rememberedDevicesSubscription.cancel();
            rememberedDevicesSubscription = null;
        }
        // Leaving pairSubscription null is what makes handleRemoteState treat the session as
        // changed after the next onStart.
        cancelPairSubscription();
        // Release the connection while in background.
        if (session != null) {
            session.disconnect();
        }
    }

    /**
     * Replaces any existing pair observer with one bound to the current pairSession. Each callback
     * is ignored while the activity is stopped.
     */
    private void observePair() {
        // Precondition: session is already bound to current IDs and manager screen views exist.
        if (pairSession == null) {
            return;
        }
        // The old subscription is cancelled first so exactly one observer feeds renderState after
        // a session swap.
        cancelPairSubscription();
        pairSubscription = pairSession.observe(new PairSession.Observer() {
            @Override
            public void onStateChanged(Protocol.PairState state) {
                // Callback -> cache domain state and render action/display panels together.
                if (started) {
                    renderState(state);
                }
            }

            @Override
            public void onClosed() {
                // The relationship is gone, so re-render the current screen.
                if (started) {
                    renderCurrentPairScreen();
                }
            }

            @Override
            public void onError(String message) {
                // Pair-operation errors are forwarded to the session's error display.
                if (started) {
                    session.showError(message);
                }
            }
        });
    }

    /**
     * All live pair-state updates pass through here; library selection also re-runs it with the
     * cached state. The order is: cache the state, apply any waiting annotation transfer, report
     * this device's requested-file state, render, publish outdated-annotation transfers, then
     * decide about the viewer.
     */
    private void renderState(Protocol.PairState state) {
        // State callback -> cache state and derive device rows plus viewer gate from one payload.
        if (state == null || switchingPair) {
            return;
        }
        currentState = state;
        // Runs after caching, because a transfer that arrived before a matching requested file
        // name is only applied once currentState carries that name.
        consumePendingAnnotationTransfer();
        ManagerDevicesState managerState = ManagerDevicesState.from(
                state,
                currentDeviceId,
                pairLocalStore.canOpenRequestedFile(state.requestedFileName()),
                pairLocalStore.getCurrentLibraryUri() != null
        );
        // Only a change in count that ends at two or more closes the self QR screen. For example,
        // a change from 1 to 2 devices closes it, and a later update that stays at 2 does not call
        // it again.
        int deviceCount = state.devices().size();
        if (deviceCount != lastDeviceCount && deviceCount >= 2) {
            // Close the self-pair screen once a second device joins.
            PairingSelfActivity.closeIfOpen();
        }
        lastDeviceCount = deviceCount;
        // Reports before rendering, so the session learns about READY or MISSING even if the
        // render shows stale per-device chips until the next callback.
        maybeReportRequestedFileState(state);
        renderPairScreen(
                managerState,
                pairLocalStore.getRecentFiles(),
                areControlsEnabled(state)
        );
        // Only the device holding the newest annotations publishes; other devices return early
        // inside.
        maybePublishAnnotationTransfers(state);
        // Request Viewer only when the state allows it and local annotations are current.
        if (managerState.shouldOpenViewer && isLocalAnnotationReadyToOpen(state)) {
            openViewerIfNeeded();
        } else {
            // Once open rights are withdrawn, clear the local latch so the next allowed open can request again.
            viewerRequested = false;
        }
    }

    /**
     * The latch is reset when the state no longer allows opening and on every onStart, so one
     * Viewer launch happens per allowed period per foreground stint.
     */
    private void openViewerIfNeeded() {
        // Side effect -> start Viewer exactly once for this Manager instance while OPEN remains true.
        if (viewerRequested) {
            return;
        }
        viewerRequested = true;
        startActivity(ManagerIntents.createIntent(this, ViewerActivity.class, peerDeviceId));
    }

    /**
     * The flag chooses the result path: true reports the pick as the peer's missing requested
     * file, and false starts a new requested file named after the pick.
     */
    private void openFile(boolean requestedFileMissing) {
        // Local action -> ask Android for a PDF and use LOCATE result when the peer asked for a missing file.
        if (pairSession == null) {
            return;
        }
        // Stored in a field because the picker result arrives later in handleOpenFileResult, which
        // reads and clears it.
        locatingMissedFile = requestedFileMissing;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        // The persistable flag is what lets takePersistableReadPermission keep access to the
        // picked URI, so the file can be reopened later from recents or favorites.
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        );
        Uri currentLibraryUri = pairLocalStore.getCurrentLibraryUri();
        // EXTRA_INITIAL_URI is only honored from API 26 (O), so older devices open the picker at
        // its default location.
        if (currentLibraryUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentLibraryUri);
        }
        openDocumentLauncher.launch(intent);
    }

    /**
     * Unlike openFile, this does not require a pair session, because changing the library is a
     * purely local setting.
     */
    private void selectLibrary() {
        // Local action -> open the directory picker used to replace the read-only custom library folder.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        );
        Uri currentLibraryUri = pairLocalStore.getCurrentLibraryUri();
        if (currentLibraryUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentLibraryUri);
        }
        openLibraryLauncher.launch(intent);
    }

    private void openPairing() {
        // Device action -> scan another install and ask it to accept this install's pairing request.
        Intent intent = new Intent(this, PairingScannerActivity.class);
        pairingLauncher.launch(intent);
    }

    /**
     * A scanned id is normalized and rejected when empty or equal to this device. A PAIR request
     * is published, and the pair changes only after the publish succeeds.
     */
    private void handlePairingResult(int resultCode, Intent data) {
        // QR scanner result -> validate id and send a pair request instead of unilaterally creating a pair.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        String deviceId =
                pairLocalStore.normalizeDeviceId(data.getStringExtra(
                        PairingScannerActivity.EXTRA_DEVICE_ID
                ));
        String localDeviceId = pairLocalStore.getDeviceId();
        if (deviceId.isEmpty() || deviceId.equals(localDeviceId)) {
            return;
        }
        // On success, scanning the already selected peer just records it. Any other id switches
        // the pair, leaving the current one first.
        FirebasePairingRequests.publish(
                getApplicationContext(),
                deviceId,
                localDeviceId,
                FirebasePairingRequests.RequestType.PAIR,
                new FirebasePairingRequests.PublishCallback() {
                    @Override
                    public void onSuccess() {
                        // A scanned visible peer only needs remembering; any other device replaces the current pair.
                        if (deviceId.equals(peerDeviceId)) {
                            pairLocalStore.rememberPairedDeviceId(deviceId);
                            renderCurrentPairScreen();
                        } else {
                            switchToPair(deviceId);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // A null or empty error message falls back to the generic connection
                        // string.
                        showToast(message == null || message.isEmpty()
                                ? getString(R.string.pair_connection_message) : message);
                    }
                }
        );
    }

    /**
     * Passes the name from pair state, or the placeholder, together with the local device id from
     * the store.
     */
    private void openSelf(Protocol.DeviceState self) {
        // Local action -> reuse scanner-facing self QR screen and pass this install's display data.
        Intent intent = new Intent(this, PairingSelfActivity.class);
        intent.putExtra(
                PairingSelfActivity.EXTRA_DEVICE_NAME,
                getDeviceName(self.name())
        );
        intent.putExtra(PairingSelfActivity.EXTRA_DEVICE_ID, pairLocalStore.getDeviceId());
        startActivity(intent);
    }

    private void swapSides() {
        // Device action -> swap the order of the paired devices.
        if (pairSession != null) {
            pairSession.swapDevices();
        }
    }

    /**
     * The UNPAIR publish has no callback, so local removal and the switch to a self-pair go ahead
     * whether or not the peer receives it. On a self-pair, only the switch runs.
     */
    private void unpair() {
        // Device action -> ask the selected peer to forget this pair, then forget it locally and self-pair.
        if (peerDeviceId != null && !peerDeviceId.equals(pairLocalStore.getDeviceId())) {
            FirebasePairingRequests.publish(
                    getApplicationContext(),
                    peerDeviceId,
                    pairLocalStore.getDeviceId(),
                    FirebasePairingRequests.RequestType.UNPAIR,
                    null
            );
            pairLocalStore.removePairedDeviceId(peerDeviceId);
        }
        // Passing this device's own id makes openPair skip remembering it and relaunch the manager
        // in self-pair mode.
        switchToPair(pairLocalStore.getDeviceId());
    }

    /**
     * The latch is set and never cleared, because every path ends in openPair, which finishes this
     * activity.
     */
    private void switchToPair(String nextPeerDeviceId) {
        // Connection switch -> leave the old pair first before opening the new one.
        if (switchingPair) {
            return;
        }
        switchingPair = true;
        // When there is no session or this device is not part of the current state, there is
        // nothing to leave, so the new pair opens immediately.
        if (pairSession == null || currentDeviceId == null || !hasCurrentDeviceInState(currentState)) {
            openPair(nextPeerDeviceId);
            return;
        }
        pairSession.leavePair(new PairSession.OperationCallback() {
            @Override
            public void onSuccess() {
                // After remote cleanup, replace this Activity because session resources have changed peers.
                openPair(nextPeerDeviceId);
            }

            @Override
            public void onError(String message) {
                // Leave failure is user-visible, but the requested local pair switch still proceeds.
                showToast(message);
                openPair(nextPeerDeviceId);
            }
        });
    }

    /**
     * Relaunches the manager with the next peer id. The new instance gets its own session from
     * PairConnectionProvider, and this instance finishes.
     */
    private void openPair(String nextPeerDeviceId) {
        // Navigation -> create a fresh manager after the previous PairSession has left.
        if (!nextPeerDeviceId.equals(pairLocalStore.getDeviceId())) {
            pairLocalStore.rememberPairedDeviceId(nextPeerDeviceId);
        }
        startActivity(ManagerIntents.createPairIntent(this, nextPeerDeviceId));
        finish();
    }

    /**
     * How each request type is handled. UNPAIR forgets the sender and drops back to a self-pair if
     * the sender was the current real peer. AUTO_PAIR is ignored while this screen is in a real
     * pair with some other device; otherwise it is answered with AUTO_CONFIRM. Requests from the
     * current peer reconnect (automatic types) or only re-render (PAIR). PAIR, AUTO_PAIR and
     * AUTO_CONFIRM from any other device switch to the sender.
     */
    private void handlePairingRequest(FirebasePairingRequests.Request request) {
        // Incoming request -> one pair slot means replacing the current relationship is acceptable.
        String requesterDeviceId = pairLocalStore.normalizeDeviceId(request.sourceDeviceId());
        // Requests with an empty source or from this device are dropped before any local record
        // changes.
        if (requesterDeviceId.isEmpty() || requesterDeviceId.equals(pairLocalStore.getDeviceId())) {
            return;
        }
        if (request.type() == FirebasePairingRequests.RequestType.UNPAIR) {
            pairLocalStore.removePairedDeviceId(requesterDeviceId);
            // An UNPAIR from someone other than the current peer only updates the remembered list,
            // so the screen re-renders without switching.
            if (requesterDeviceId.equals(peerDeviceId) && !isSelfPair()) {
                switchToPair(pairLocalStore.getDeviceId());
            } else {
                renderCurrentPairScreen();
            }
            return;
        }
        // Automatic requests may start a pair only from a self-pair screen or come from the
        // current peer, so they do not pull this device out of another active pair.
        if (request.type() == FirebasePairingRequests.RequestType.AUTO_PAIR
                && !isSelfPair()
                && !requesterDeviceId.equals(peerDeviceId)) {
            return;
        }
        pairLocalStore.rememberPairedDeviceId(requesterDeviceId);
        // Incoming pair acceptance means the self-entry QR screen should get out of the way.
        PairingSelfActivity.closeIfOpen();
        if (request.type() == FirebasePairingRequests.RequestType.AUTO_PAIR) {
            // The AUTO_CONFIRM reply reaches the sender's own handler, which then switches to or
            // reconnects with this device.
            FirebasePairingRequests.publish(
                    getApplicationContext(),
                    requesterDeviceId,
                    pairLocalStore.getDeviceId(),
                    FirebasePairingRequests.RequestType.AUTO_CONFIRM,
                    null
            );
        }
        if (requesterDeviceId.equals(peerDeviceId)) {
            // Automatic requests from the current peer reconnect the existing session.
            if (request.type() == FirebasePairingRequests.RequestType.AUTO_PAIR
                    || request.type() == FirebasePairingRequests.RequestType.AUTO_CONFIRM) {
                session.reconnect();
            }
            renderCurrentPairScreen();
            return;
        }
        // Every remaining request type reaches this point from a device that is not the current
        // peer.
        if (request.type() == FirebasePairingRequests.RequestType.AUTO_CONFIRM
                || request.type() == FirebasePairingRequests.RequestType.PAIR
                || request.type() == FirebasePairingRequests.RequestType.AUTO_PAIR) {
            switchToPair(requesterDeviceId);
        }
    }

    /**
     * Announces this device and watches remembered partners only while the screen shows a
     * self-pair, so a returning partner can be re-paired automatically.
     */
    private void startSelfPresence() {
        if (!isSelfPair()) {
            return;
        }
        // The returned subscription keeps the presence published until onStop cancels it.
        selfPresenceSubscription =
                FirebaseDevicePresence.publish(
                        getApplicationContext(),
                        pairLocalStore.getDeviceId(),
                        pairLocalStore.getDeviceName()
                );
        // The id list is read once here, so devices remembered later are not watched until the
        // next onStart.
        rememberedDevicesSubscription =
                FirebaseDevicePresence.observe(
                        getApplicationContext(),
                        pairLocalStore.getPairedDeviceIds(),
                        this::handleRememberedDeviceOnline
                );
    }

    /**
     * Sends AUTO_PAIR to a remembered device that has come online. It does this only while
     * started, still in a self-pair, not mid-switch, and for a non-empty id other than this
     * device's.
     */
    private void handleRememberedDeviceOnline(String deviceId) {
        String normalizedDeviceId = pairLocalStore.normalizeDeviceId(deviceId);
        if (!started || !isSelfPair() || switchingPair
                || normalizedDeviceId.isEmpty()
                || normalizedDeviceId.equals(pairLocalStore.getDeviceId())) {
            return;
        }
        // The other device answers with AUTO_CONFIRM, and handlePairingRequest here then switches
        // to that device.
        FirebasePairingRequests.publish(
                getApplicationContext(),
                normalizedDeviceId,
                pairLocalStore.getDeviceId(),
                FirebasePairingRequests.RequestType.AUTO_PAIR,
                null
        );
    }

    /**
     * A requested-file name is needed for every accepted pick; without one, the result is treated
     * as an error.
     */
    private void handleOpenFileResult(int resultCode, Intent data) {
        // File result -> take persistable permission, find PDF name, store a resolved URI, and report LOCATE.
        boolean reportLocated = locatingMissedFile;
        locatingMissedFile = false;
        if (resultCode != RESULT_OK || data == null || pairSession == null || currentDeviceId == null
                || !hasCurrentDeviceInState(currentState)) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            throw new IllegalStateException("Missing selected file URI.");
        }
        // Permission is taken before reading the display name, so the URI stays readable after
        // this result.
        pairLocalStore.takePersistableReadPermission(uri);
        String fileName = pairLocalStore.getFileDisplayName(uri);
        if (fileName == null || fileName.isEmpty()) {
            showToast(getString(R.string.document_open_failed));
            return;
        }
        // A fresh pick uses its own display name as the requested name. A locate pick keeps the
        // peer's name instead, so the local file is mapped to that name. For example, the peer
        // requests "Report.pdf", the user picks "report-v2.pdf", and ("Report.pdf",
        // "report-v2.pdf", uri) is stored and reported READY.
        String requestedFileName = fileName;
        if (reportLocated) {
            requestedFileName = currentState.requestedFileName();
        }
        if (requestedFileName != null && !requestedFileName.isEmpty()) {
            completeFileSelection(requestedFileName, fileName, uri, reportLocated);
            return;
        }
        throw new IllegalStateException("Missing requested file name after file selection.");
    }

    /**
     * True only when this device's id appears among the state's devices; a null state or null id
     * gives false.
     */
    private boolean hasCurrentDeviceInState(Protocol.PairState state) {
        if (state == null || currentDeviceId == null) {
            return false;
        }
        return state.devices().stream().anyMatch(device -> device.id().equals(currentDeviceId));
    }

    private boolean isSelfPair() {
        return peerDeviceId != null && peerDeviceId.equals(pairLocalStore.getDeviceId());
    }

    /**
     * Persists the tree permission and sets the new root. The requested-file mapping is cleared
     * and rebuilt from the new library for the current requested name.
     */
    private void handleOpenLibraryResult(int resultCode, Intent data) {
        // Library result -> persist folder access, replace library source, clear stale paths, and rescan.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            throw new IllegalStateException("Missing selected library URI.");
        }
        pairLocalStore.takePersistableReadPermission(uri);
        pairLocalStore.setCurrentLibraryUri(uri);
        // Clears the previous mapping first, so a file resolved from the old library does not stay
        // READY if the new one lacks it.
        pairLocalStore.clearCurrentRequestedFile();
        if (currentState != null) {
            pairLocalStore.syncCurrentRequestedFileFromLibrary(currentState.requestedFileName());
            // Re-running renderState reports the new READY or MISSING state, not just the view.
            renderState(currentState);
        } else {
            renderCurrentPairScreen();
        }
    }

    /**
     * The requested name is what the pair shares, and the local name is only for display here. The
     * stored mapping lets later lookups open selectedUri for the requested name.
     */
    private void completeFileSelection(String requestedFileName, String localFileName, Uri selectedUri, boolean reportedAsLocated) {
        // Side effect -> persist display/open mapping for this PDF and publish selected/located state.
        pairLocalStore.rememberResolvedRequestedFile(new LocalStore.ResolvedRequestedFile(
                requestedFileName,
                localFileName,
                selectedUri
        ));
        Protocol.AnnotationInfo annotationInfo =
                pairLocalStore.getRequestedFileAnnotationInfo(requestedFileName);
        // A located file answers an existing request with READY plus its annotation info.
        // Otherwise the pick becomes a new open request carrying the same info.
        if (reportedAsLocated) {
            pairSession.reportRequestedFileState(Protocol.RequestedFileState.READY, annotationInfo);
            return;
        }
        pairSession.requestOpenFile(requestedFileName, annotationInfo);
    }

    private void removeRecentFile(LocalStore.LibraryFile recentFile) {
        // Files cleanup -> remove the local recent-open record only; peer state remains untouched.
        pairLocalStore.removeRecentFile(recentFile.uri());
        renderCurrentPairScreen();
    }

    /**
     * The recent entry's name is used as both the requested and the local name, so the peer is
     * asked for a file with that exact name.
     */
    private void openFile(LocalStore.LibraryFile recentFile) {
        // Recent-file action -> choose a previously opened SAF URI without showing Android's picker.
        if (pairSession == null || currentDeviceId == null || !hasCurrentDeviceInState(currentState)) {
            return;
        }
        if (!pairLocalStore.canOpenUri(recentFile.uri())) {
            showToast(getString(R.string.document_open_failed));
            return;
        }
        completeFileSelection(recentFile.name(), recentFile.name(), recentFile.uri(), false);
    }

    /**
     * Folder navigation works even without a joined pair. Opening a file needs the session and
     * this device in the current state, and requests the file by its library path.
     */
    private void openLibraryEntry(LocalStore.LibraryEntry entry) {
        // Library action -> enter a child folder or choose an indexed PDF from the current library tree.
        if (entry.directory()) {
            pairLocalStore.setCurrentLibraryDirectoryUri(entry.uri());
            renderCurrentPairScreen();
            return;
        }
        if (pairSession == null || currentDeviceId == null || !hasCurrentDeviceInState(currentState)) {
            return;
        }
        if (!pairLocalStore.canOpenUri(entry.uri())) {
            showToast(getString(R.string.document_open_failed));
            return;
        }
        completeFileSelection(entry.path(), entry.name(), entry.uri(), false);
    }

    private void removeFavoriteFile(LocalStore.LibraryFile favoriteFile) {
        // Library cleanup -> remove persistent favorite record only; PDF file itself remains untouched.
        pairLocalStore.removeFavoriteFile(favoriteFile.uri());
        renderCurrentPairScreen();
    }

    /**
     * Needs a requested file that resolves locally and has stored annotations. It records the
     * requested name and opens a save picker titled after the local file name.
     */
    private void exportCurrentAnnotations() {
        LocalStore.ResolvedRequestedFile resolvedRequestedFile =
                currentState == null
                        ? null
                        : pairLocalStore.resolveRequestedFile(currentState.requestedFileName());
        // Throws when there is no state or the requested file does not resolve.
        if (resolvedRequestedFile == null) {
            throw new IllegalStateException("Export annotations requires current file.");
        }
        if (!pairLocalStore.getRequestedFileAnnotationInfo(resolvedRequestedFile.requestedFileName())
                .hasAnnotations()) {
            showToast(getString(R.string.viewer_annotation_export_missing));
            return;
        }
        exportAnnotationsRequestedFileName = resolvedRequestedFile.requestedFileName();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(
                Intent.EXTRA_TITLE,
                buildAnnotationExportFileName(resolvedRequestedFile.localFileName())
        );
        exportAnnotationsLauncher.launch(intent);
    }

    /**
     * Controls are on only with a live session and this device listed in the given state; a null
     * state disables them.
     */
    private boolean areControlsEnabled(Protocol.PairState state) {
        return pairSession != null && currentDeviceId != null && hasCurrentDeviceInState(state);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Passing a null currentState into ManagerDevicesState.from is what produces the empty,
     * self-pair-style layout.
     */
    private void renderCurrentPairScreen() {
        // Fallback render -> prefer live state when available, otherwise render an empty self-pair state.
        renderPairScreen(
                ManagerDevicesState.from(
                        currentState,
                        currentDeviceId,
                        currentState != null && pairLocalStore.canOpenRequestedFile(currentState.requestedFileName()),
                        pairLocalStore.getCurrentLibraryUri() != null
                ),
                pairLocalStore.getRecentFiles(),
                areControlsEnabled(currentState)
        );
    }

    private void cancelPairSubscription() {
        // Cleanup -> stop pair subscription without disconnecting the connection-provider session.
        if (pairSubscription != null) {
            pairSubscription.cancel();
            pairSubscription = null;
        }
    }

    private String getDeviceName(String deviceName) {
        // Missing or empty names fall back to a placeholder label.
        return deviceName != null && !deviceName.isEmpty()
                ? deviceName
                : getString(R.string.unknown_device_name);
    }

    /**
     * Must run after each setContentView, because every block wraps views from the current layout.
     */
    private void bindViews() {
        // View binding -> keep all id -> block mapping in one place.
        topAreaContainer = findViewById(R.id.topAreaContainer);
        topContentPanel = findViewById(R.id.topContentPanel);
        managerActionBlock = new ManagerActionBlock(findViewById(R.id.managerActionBlock));
        managerHeaderBlock = new ManagerHeaderBlock(findViewById(R.id.managerHeaderBlock));
        compactContainer = findViewById(R.id.managerCompactBlock);
        // The files block reports sheet expand, collapse and tab changes back to this activity,
        // which owns the mode and the rendering.
        managerFilesBlock =
                new ManagerFilesBlock(
                        compactContainer,
                        this::handleCompactExpanded,
                        this::handleCompactCollapsed,
                        this::handleFilesTabSelected
                );
        fullContainer = findViewById(R.id.managerFullBlock);
        if (fullContainer != null) {
            managerDevicesBlock = new ManagerDevicesBlock(fullContainer);
        } else {
            managerDevicesBlock = null;
        }
    }

    /**
     * Wires the action block's six buttons in the order its bindListeners takes them, plus the
     * header avatar menu.
     */
    private void bindListeners() {
        managerActionBlock.bindListeners(
                // Local action -> open a fresh PDF selection and report it as a new requested file.
                v -> openFile(false),
                // Local action -> pick a local PDF for the file the peer has requested.
                v -> openFile(true),
                // Local action -> choose the custom read-only library folder for the tree view.
                v -> selectLibrary(),
                // Start viewing with the default paging mode.
                v -> {
                    // The default paging mode is remembered as the last mode and set on the
                    // session before viewing starts, so the viewer opens in that mode.
                    if (pairSession != null) {
                        Protocol.PagingMode defaultPagingMode = pairLocalStore.getDefaultPagingMode();
                        pairLocalStore.rememberLastPagingMode(defaultPagingMode);
                        pairSession.setPagingMode(defaultPagingMode);
                        pairSession.startViewing();
                    }
                },
                // Favorite action -> toggle the app-internal favorite record for the current PDF.
                v -> toggleCurrentFileFavorite(),
                // Export action -> save current file annotations as JSON.
                v -> exportCurrentAnnotations()
        );
        managerHeaderBlock.bindAvatarAction(this::showAccountMenu);
    }

    /**
     * Writes the JSON for the name captured when the picker opened. The field is cleared first, so
     * a cancelled or repeated result cannot export twice.
     */
    private void handleExportAnnotationsResult(int resultCode, Intent data) {
        String requestedFileName = exportAnnotationsRequestedFileName;
        exportAnnotationsRequestedFileName = null;
        if (resultCode != RESULT_OK || data == null || requestedFileName == null || requestedFileName.isEmpty()) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            throw new IllegalStateException("Missing export file URI.");
        }
        // try-with-resources closes the stream on every path. A null stream is turned into an
        // IOException so it gets the same toast as write failures.
        try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
            if (outputStream == null) {
                throw new IOException("Missing export file stream.");
            }
            outputStream.write(pairLocalStore.exportRequestedFileAnnotationsJson(requestedFileName));
            showToast(getString(R.string.viewer_annotation_export_success));
        } catch (IOException exception) {
            String message = exception.getMessage();
            // Shows the exception's own message when present, otherwise the generic export-failed
            // string.
            showToast(message == null
                    ? getString(R.string.viewer_annotation_export_failed)
                    : message);
        }
    }

    /**
     * Tells the pair whether this device can open the requested file. It sends READY with local
     * annotation info, or MISSING with null info, and skips sending when both already match what
     * the state lists for this device.
     */
    private void maybeReportRequestedFileState(Protocol.PairState state) {
        if (pairSession == null || state == null || currentDeviceId == null) {
            return;
        }
        String requestedFileName = state.requestedFileName();
        if (requestedFileName == null || requestedFileName.isEmpty()) {
            return;
        }
        Protocol.DeviceState currentDevice = findCurrentDevice(state);
        if (currentDevice == null) {
            return;
        }
        Protocol.RequestedFileState nextState =
                pairLocalStore.canOpenRequestedFile(requestedFileName)
                        ? Protocol.RequestedFileState.READY
                        : Protocol.RequestedFileState.MISSING;
        Protocol.AnnotationInfo nextAnnotationInfo =
                nextState == Protocol.RequestedFileState.READY
                        ? pairLocalStore.getRequestedFileAnnotationInfo(requestedFileName)
                        : null;
        // The equality skip stops a feedback loop, because each report produces a new state that
        // calls this again. For example, once READY with info X is listed for this device, further
        // states with X send nothing.
        if (nextState == currentDevice.requestedFileState()
                && Objects.equals(nextAnnotationInfo, currentDevice.annotationInfo())) {
            return;
        }
        // Before reporting READY, the resolved mapping is stored again, so the viewer can open the
        // same URI the report was based on.
        if (nextState == Protocol.RequestedFileState.READY) {
            pairLocalStore.rememberResolvedRequestedFile(
                    pairLocalStore.requireResolvedRequestedFile(requestedFileName)
            );
        }
        pairSession.reportRequestedFileState(nextState, nextAnnotationInfo);
    }

    /**
     * Runs only on the device whose annotations win. It sends the winning bundle to each device
     * whose reported annotations are outdated, at most once per key.
     */
    private void maybePublishAnnotationTransfers(Protocol.PairState state) {
        Protocol.DeviceState winningDevice = getWinningAnnotationDevice(state);
        if (winningDevice == null || !winningDevice.id().equals(currentDeviceId) || pairSession == null) {
            return;
        }
        String requestedFileName = state.requestedFileName();
        if (requestedFileName == null || requestedFileName.isEmpty()) {
            return;
        }
        // A new requested file clears the sent keys, so transfers for the previous file don't
        // block ones for the new file.
        updatePublishedAnnotationTransferScope(requestedFileName);
        AnnotationBundle bundle = null;
        for (Protocol.DeviceState device : state.devices()) {
            if (!isOutdatedAnnotationDevice(device, winningDevice)) {
                continue;
            }
            String transferKey =
                    buildAnnotationTransferKey(
                            requestedFileName,
                            winningDevice.annotationInfo(),
                            device.id()
                    );
            // Set.add returns false for a key already sent, which skips devices that already
            // received this exact winning version.
            if (!publishedAnnotationTransferKeys.add(transferKey)) {
                continue;
            }
            // The bundle is exported lazily, at most once per call, and shared by all outdated
            // devices.
            if (bundle == null) {
                try {
                    bundle = pairLocalStore.exportRequestedFileAnnotations(requestedFileName);
                } catch (Exception exception) {
                    // The key is removed again so a later state retries the export; the loop stops
                    // at the first failure.
                    publishedAnnotationTransferKeys.remove(transferKey);
                    showToast(exception.getMessage() == null
                            ? getString(R.string.viewer_annotation_save_failed)
                            : exception.getMessage());
                    return;
                }
            }
            FirebaseAnnotationTransfers.publish(
                    getApplicationContext(),
                    device.id(),
                    currentDeviceId,
                    requestedFileName,
                    bundle,
                    new FirebaseAnnotationTransfers.PublishCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(String message) {
                            // Removing the key on failure lets the next state callback publish to
                            // this device again.
                            publishedAnnotationTransferKeys.remove(transferKey);
                            showToast(message == null || message.isEmpty()
                                    ? getString(R.string.pair_connection_message)
                                    : message);
                        }
                    }
            );
        }
    }

    /**
     * Gates the viewer on annotation sync. With no file, no current device or no winner, there is
     * nothing to wait for, so it returns true. If local info differs from the winner, it returns
     * false only while this device's reported info is outdated. If local matches the winner but
     * the reported info doesn't, it reports first and returns false until the next state.
     */
    private boolean isLocalAnnotationReadyToOpen(Protocol.PairState state) {
        Protocol.DeviceState currentDevice = findCurrentDevice(state);
        Protocol.DeviceState winningDevice = getWinningAnnotationDevice(state);
        String requestedFileName = state == null ? null : state.requestedFileName();
        if (currentDevice == null || winningDevice == null
                || requestedFileName == null || requestedFileName.isEmpty()) {
            return true;
        }
        Protocol.AnnotationInfo localAnnotationInfo =
                pairLocalStore.getRequestedFileAnnotationInfo(requestedFileName);
        if (!Objects.equals(localAnnotationInfo, winningDevice.annotationInfo())) {
            return !isOutdatedAnnotationDevice(currentDevice, winningDevice);
        }
        // Local data is current but the pair has not seen it yet. Reporting it and returning false
        // delays the viewer until a state reflects the new info.
        if (!Objects.equals(currentDevice.annotationInfo(), localAnnotationInfo) && pairSession != null) {
            pairSession.reportRequestedFileState(Protocol.RequestedFileState.READY, localAnnotationInfo);
            return false;
        }
        return true;
    }

    /**
     * Accepts transfers only while started and only from the current peer. It parks the transfer
     * and tries to apply it at once against the cached state.
     */
    private void handleAnnotationTransfer(FirebaseAnnotationTransfers.Transfer transfer) {
        if (!started || transfer == null || peerDeviceId == null
                || !peerDeviceId.equals(transfer.sourceDeviceId())) {
            return;
        }
        pendingAnnotationTransfer = transfer;
        consumePendingAnnotationTransfer();
    }

    /**
     * A parked transfer is discarded when its file isn't the requested one, the file can't be
     * opened here, or it isn't newer than local data. When no state or requested name exists yet,
     * it is kept for a later renderState.
     */
    private void consumePendingAnnotationTransfer() {
        if (pendingAnnotationTransfer == null || currentState == null) {
            return;
        }
        String requestedFileName = currentState.requestedFileName();
        if (requestedFileName == null || requestedFileName.isEmpty()) {
            return;
        }
        if (!requestedFileName.equals(pendingAnnotationTransfer.requestedFileName())) {
            pendingAnnotationTransfer = null;
            return;
        }
        if (!pairLocalStore.canOpenRequestedFile(pendingAnnotationTransfer.requestedFileName())) {
            pendingAnnotationTransfer = null;
            return;
        }
        // Local info is checked against the transfer's info with the local device id, so ties
        // resolve through compareAnnotationInfo exactly as on the sender.
        if (!isOutdatedAnnotationInfo(
                pairLocalStore.getRequestedFileAnnotationInfo(pendingAnnotationTransfer.requestedFileName()),
                currentDeviceId,
                pendingAnnotationTransfer.bundle().annotationInfo(),
                pendingAnnotationTransfer.sourceDeviceId()
        )) {
            pendingAnnotationTransfer = null;
            return;
        }
        try {
            // After import, the new local info is reported READY, which updates this device's
            // listing so the sender stops treating it as outdated.
            pairLocalStore.importRequestedFileAnnotations(
                    pendingAnnotationTransfer.requestedFileName(),
                    pendingAnnotationTransfer.bundle()
            );
            pendingAnnotationTransfer = null;
            if (pairSession != null) {
                pairSession.reportRequestedFileState(
                        Protocol.RequestedFileState.READY,
                        pairLocalStore.getRequestedFileAnnotationInfo(requestedFileName)
                );
            }
        } catch (Exception exception) {
            pendingAnnotationTransfer = null;
            showToast(exception.getMessage() == null
                    ? getString(R.string.viewer_annotation_save_failed)
                    : exception.getMessage());
        }
    }

    /**
     * Linear search by id; returns null when the state, the id or the matching entry is missing.
     */
    private Protocol.DeviceState findCurrentDevice(Protocol.PairState state) {
        if (state == null || currentDeviceId == null) {
            return null;
        }
        for (Protocol.DeviceState device : state.devices()) {
            if (device.id().equals(currentDeviceId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * A winner exists only when every device is READY with annotation info; any device still
     * missing or without info returns null, which pauses publishing. Among eligible devices, the
     * greatest by compareAnnotationInfo wins.
     */
    private Protocol.DeviceState getWinningAnnotationDevice(Protocol.PairState state) {
        if (state == null || state.requestedFileName() == null || state.requestedFileName().isEmpty()) {
            return null;
        }
        Protocol.DeviceState winningDevice = null;
        for (Protocol.DeviceState device : state.devices()) {
            if (device.requestedFileState() != Protocol.RequestedFileState.READY
                    || device.annotationInfo() == null) {
                return null;
            }
            if (winningDevice == null
                    || compareAnnotationInfo(
                    device.annotationInfo(),
                    device.id(),
                    winningDevice.annotationInfo(),
                    winningDevice.id()
            ) > 0) {
                winningDevice = device;
            }
        }
        return winningDevice;
    }

    /**
     * True when the device differs from the winner, is READY with info, and its info compares
     * strictly older than the winner's.
     */
    private boolean isOutdatedAnnotationDevice(
            Protocol.DeviceState outdated,
            Protocol.DeviceState winning
    ) {
        return outdated != null
                && winning != null
                && !outdated.id().equals(winning.id())
                && outdated.requestedFileState() == Protocol.RequestedFileState.READY
                && outdated.annotationInfo() != null
                && isOutdatedAnnotationInfo(
                outdated.annotationInfo(),
                outdated.id(),
                winning.annotationInfo(),
                winning.id()
        );
    }

    /**
     * Identical info is never outdated; otherwise the first info must compare lower than the
     * second.
     */
    private boolean isOutdatedAnnotationInfo(
            Protocol.AnnotationInfo outdated,
            String outdatedDeviceId,
            Protocol.AnnotationInfo winning,
            String winningDeviceId
    ) {
        return outdated != null
                && winning != null
                && !Objects.equals(outdated, winning)
                && compareAnnotationInfo(outdated, outdatedDeviceId, winning, winningDeviceId) < 0;
    }

    /**
     * Orders annotation versions by updatedAt, then byte size, then device id as a tiebreak. Equal
     * info gives 0. For example, with both at updatedAt 500 and sizes 2048 and 1024, the first is
     * newer; with equal sizes and ids "a" and "b", "b" wins.
     */
    private int compareAnnotationInfo(
            Protocol.AnnotationInfo source,
            String sourceDeviceId,
            Protocol.AnnotationInfo target,
            String targetDeviceId
    ) {
        int timeCompare = Long.compare(source.updatedAt(), target.updatedAt());
        if (timeCompare != 0) {
            return timeCompare;
        }
        if (Objects.equals(source, target)) {
            return 0;
        }
        int sizeCompare = Long.compare(source.byteSize(), target.byteSize());
        if (sizeCompare != 0) {
            return sizeCompare;
        }
        return sourceDeviceId.compareTo(targetDeviceId);
    }

    /**
     * Resets the sent-key set only when the requested file changes; the same file keeps its keys
     * across state callbacks.
     */
    private void updatePublishedAnnotationTransferScope(String requestedFileName) {
        if (Objects.equals(publishedAnnotationTransferFileName, requestedFileName)) {
            return;
        }
        publishedAnnotationTransferFileName = requestedFileName;
        publishedAnnotationTransferKeys.clear();
    }

    /**
     * The winner's updatedAt, contentHash and byteSize go into the key, so a newer winning version
     * is sent again even to a device that received an older one.
     */
    private String buildAnnotationTransferKey(
            String requestedFileName,
            Protocol.AnnotationInfo winningInfo,
            String outdatedDeviceId
    ) {
        return requestedFileName
                + "|"
                + winningInfo.updatedAt()
                + "|"
                + winningInfo.contentHash()
                + "|"
                + winningInfo.byteSize()
                + "|"
                + outdatedDeviceId;
    }


    /**
     * Each connection update recomputes pairSession and the local id, then re-renders with the
     * cached pair state.
     */
    private void handleRemoteState(PairRemoteState remoteState) {
        // Remote-state callback -> cache status, rebind on session change, and re-render.
        if (!started || remoteState == null) {
            return;
        }
        currentRemoteState = remoteState;
        PairSession nextSession = session.getConnection();
        // A new session object or a missing subscription, as after onStop cancels it, both require
        // observePair. An unchanged session with a live subscription is left as is.
        boolean sessionChanged = pairSession != nextSession || pairSubscription == null;
        pairSession = nextSession;
        // With no connection, the stored device id stands in, so device matching still works
        // against cached state.
        currentDeviceId = nextSession == null ? pairLocalStore.getDeviceId() : nextSession.getLocalDeviceId();
        if (sessionChanged) {
            observePair();
        }
        renderCurrentPairScreen();
    }

    /**
     * Splits the device list into left (first entry) and right (second entry), and renders the
     * header, cards, actions and files from the same inputs.
     */
    private void renderPairScreen(
            ManagerDevicesState state,
            List<LocalStore.LibraryFile> recentFiles,
            boolean controlsEnabled
    ) {
        // Screen refresh -> render the state that should be visible for the current manager mode.
        boolean showSelfPairing = state.devices.isEmpty();
        ManagerDevicesState.DeviceCardState left =
                showSelfPairing ? null : state.devices.get(0);
        ManagerDevicesState.DeviceCardState right =
                state.devices.size() > 1 ? state.devices.get(1) : null;
        int realDeviceCount = state.devices.size();
        renderManagerHeader(left, right, realDeviceCount);
        renderDeviceCards(left, right, realDeviceCount);
        renderActionBlock(state.actions, controlsEnabled);
        renderFilesSection(recentFiles, controlsEnabled);
    }

    /**
     * Chips mirror the device cards and are visible when the layout has no full block or the sheet
     * is expanded.
     */
    private void renderManagerHeader(
            ManagerDevicesState.DeviceCardState left,
            ManagerDevicesState.DeviceCardState right,
            int realDeviceCount
    ) {
        // Header status -> version is display-only here; chips reuse current DeviceCardState.
        managerHeaderBlock.renderVersion(
                getString(R.string.manager_header_version, "1.0.464")
        );
        // Without a second device, the second chip opens pairing unless the no-network state is
        // shown, in which case it has no action.
        managerHeaderBlock.renderDeviceChips(
                left == null
                        ? ManagerHeaderBlock.createLocalDeviceChip(getDeviceName(pairLocalStore.getDeviceName()))
                        : ManagerHeaderBlock.createDeviceChipState(left, getDeviceName(left.device().name())),
                left == null ? null : getDeviceMenuAction(left, realDeviceCount >= 2),
                createSecondDeviceChipState(right),
                right != null
                        ? getDeviceMenuAction(right, true)
                        : (shouldShowNoNetworkCard() ? null : v -> openPairing())
        );
        managerHeaderBlock.setDeviceChipsVisible(
                fullContainer == null || currentScreen == LocalStore.ManagerScreen.COMPACT
        );
    }

    /**
     * Skipped entirely on layouts without a full block. In compact mode the block is hidden and
     * not re-rendered.
     */
    private void renderDeviceCards(
            ManagerDevicesState.DeviceCardState left,
            ManagerDevicesState.DeviceCardState right,
            int realDeviceCount
    ) {
        // Device block -> hidden in compact mode, otherwise render both device cards.
        if (fullContainer == null || managerDevicesBlock == null) {
            return;
        }
        boolean hideFullCard = currentScreen == LocalStore.ManagerScreen.COMPACT;
        fullContainer.setVisibility(hideFullCard ? View.GONE : View.VISIBLE);
        if (hideFullCard) {
            return;
        }

        managerDevicesBlock.render(
                left,
                left == null ? null : getDeviceName(left.device().name()),
                left == null ? null : getDeviceMenuAction(left, realDeviceCount >= 2),
                right,
                right == null ? null : getDeviceName(right.device().name()),
                right != null ? getDeviceMenuAction(right, true) : null,
                shouldShowNoNetworkCard() ? getString(R.string.device_title_no_network) : null,
                R.string.device_status_local_only,
                shouldShowNoNetworkCard() ? currentRemoteState.message() : null,
                right == null && !shouldShowNoNetworkCard(),
                this::openPairing
        );
    }

    /**
     * For the current device outside a real pair, it shows its own QR. In a real pair, or with
     * another peer selected, it opens the action menu. Otherwise no action is set; for example, a
     * lone self-pair card opens the self QR screen.
     */
    private AnchoredAction getDeviceMenuAction(
            ManagerDevicesState.DeviceCardState device,
            boolean realPair
    ) {
        if (device.currentDevice() && !realPair) {
            return v -> openSelf(device.device());
        }
        if (realPair || hasSelectedPeerDevice()) {
            return v -> showDeviceActions(v, device.device(), device.currentDevice(), realPair);
        }
        return null;
    }

    /**
     * The second chip is the second device, the no-network notice, or an add-device prompt, in
     * that order of preference.
     */
    private ManagerHeaderBlock.ChipState createSecondDeviceChipState(
            ManagerDevicesState.DeviceCardState device
    ) {
        if (device != null) {
            return ManagerHeaderBlock.createDeviceChipState(
                    device,
                    getDeviceName(device.device().name())
            );
        }
        if (shouldShowNoNetworkCard()) {
            return ManagerHeaderBlock.createSecondaryChip(
                    "2. " + getString(R.string.device_title_no_network),
                    true
            );
        }
        return ManagerHeaderBlock.createSecondaryChip(
                "+ " + getString(R.string.pair_device_button),
                false
        );
    }

    /**
     * Shown only when the remote state carries a message, a file has been requested, and the
     * screen targets a real peer rather than this device.
     */
    private boolean shouldShowNoNetworkCard() {
        return currentRemoteState.message() != null
                && currentState != null
                && currentState.requestedFileName() != null
                && !currentState.requestedFileName().isEmpty()
                && peerDeviceId != null
                && !peerDeviceId.equals(pairLocalStore.getDeviceId());
    }

    /**
     * Favorite and export states come from the resolved local file. With no resolved file, both
     * are shown as off.
     */
    private void renderActionBlock(List<ManagerDevicesState.Action> actions, boolean controlsEnabled) {
        LocalStore.ResolvedRequestedFile resolvedRequestedFile =
                currentState == null ? null : pairLocalStore.resolveRequestedFile(currentState.requestedFileName());
        managerActionBlock.render(
                getCurrentFileName(),
                actions,
                controlsEnabled,
                resolvedRequestedFile != null,
                resolvedRequestedFile != null
                        && pairLocalStore.isFavoriteFile(resolvedRequestedFile.uri()),
                resolvedRequestedFile != null
                        && pairLocalStore.getRequestedFileAnnotationInfo(
                        resolvedRequestedFile.requestedFileName()
                ).hasAnnotations()
        );
    }

    /**
     * Prefers the local display name of the requested file and falls back to the requested name
     * itself.
     */
    private String getCurrentFileName() {
        if (currentState == null
                || currentState.requestedFileName() == null
                || currentState.requestedFileName().isEmpty()) {
            return null;
        }
        String localFileName = pairLocalStore.getLocalFileName(currentState.requestedFileName());
        return localFileName == null || localFileName.isEmpty()
                ? currentState.requestedFileName()
                : localFileName;
    }

    /**
     * Recent and favorite lists are always rendered. The library tree is built only while its tab
     * is selected, which avoids listing folders otherwise.
     */
    private void renderFilesSection(List<LocalStore.LibraryFile> recentFiles, boolean controlsEnabled) {
        int recentFileCount = Math.min(recentFiles.size(), RECENT_FILES_LIMIT);
        DateFormat dateFormat =
                DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT
                );
        managerFilesBlock.renderRecentFiles(
                recentFiles,
                recentFileCount,
                dateFormat,
                controlsEnabled,
                this::openFile,
                this::removeRecentFile
        );
        managerFilesBlock.renderFavoriteFiles(
                pairLocalStore.getFavoriteFiles(),
                dateFormat,
                controlsEnabled,
                this::openFile,
                this::removeFavoriteFile
        );
        if (!managerFilesBlock.isLibraryTabSelected()) {
            return;
        }
        String currentLibraryName = pairLocalStore.getCurrentLibraryName();
        // With no library chosen, it renders an empty list with the "library missing" message.
        if (currentLibraryName == null || currentLibraryName.isEmpty()) {
            managerFilesBlock.renderLibraryEntries(
                    Collections.emptyList(),
                    R.string.manager_library_missing,
                    true,
                    dateFormat,
                    controlsEnabled,
                    this::openLibraryEntry
            );
            return;
        }
        List<LocalStore.LibraryEntry> libraryEntries = pairLocalStore.getLibraryEntries();
        DateFormat libraryDateFormat =
                DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT
                );
        managerFilesBlock.renderLibraryEntries(
                libraryEntries,
                R.string.manager_library_empty,
                libraryEntries.isEmpty(),
                libraryDateFormat,
                controlsEnabled,
                this::openLibraryEntry
        );
    }

    /**
     * Persists the chosen mode as the next default start section, then forces all three areas
     * visible; compact versus full layout is handled by the sheet and renderDeviceCards.
     */
    private void setManagerScreen(LocalStore.ManagerScreen screen) {
        // Mode swap -> compact expanded mode pages the content block over the top header area.
        currentScreen = screen;
        pairLocalStore.rememberLastStartSection(screen);
        managerFilesBlock.setSheetExpanded(screen == LocalStore.ManagerScreen.COMPACT);
        topAreaContainer.setVisibility(View.VISIBLE);
        topContentPanel.setVisibility(View.VISIBLE);
        compactContainer.setVisibility(View.VISIBLE);
        renderCurrentPairScreen();
    }

    /**
     * The tab choice is always remembered; rendering waits until setup has finished.
     */
    private void handleFilesTabSelected(LocalStore.ManagerFilesTab tab) {
        pairLocalStore.rememberLastFilesTab(tab);
        if (!filesTabSelectionReady || managerFilesBlock == null) {
            return;
        }
        renderCurrentPairScreen();
    }

    /**
     * COMPACT is used only when the sheet can toggle and the stored default is COMPACT.
     */
    private void applyDefaultStartSection() {
        // Without sheet toggle support the manager always starts in full mode.
        if (!managerFilesBlock.supportsSheetToggle()
                || pairLocalStore.getDefaultStartSection() != LocalStore.ManagerScreen.COMPACT) {
            setManagerScreen(LocalStore.ManagerScreen.FULL);
            return;
        }
        setManagerScreen(LocalStore.ManagerScreen.COMPACT);
    }

    private void handleCompactExpanded() {
        setManagerScreen(LocalStore.ManagerScreen.COMPACT);
    }

    /**
     * Collapse events outside compact mode are ignored, so repeated callbacks don't re-persist
     * FULL or re-render.
     */
    private void handleCompactCollapsed() {
        if (currentScreen == LocalStore.ManagerScreen.COMPACT) {
            setManagerScreen(LocalStore.ManagerScreen.FULL);
        }
    }

    private void openSettings() {
        // Settings open for the active peer id.
        startActivity(
                ManagerIntents.createIntent(this, ManagerSettingsActivity.class, peerDeviceId)
        );
    }

    /**
     * Toggles by URI of the resolved requested file and stores the local name, then re-renders the
     * star and favorites list. It throws without a resolved file.
     */
    private void toggleCurrentFileFavorite() {
        LocalStore.ResolvedRequestedFile resolvedRequestedFile =
                currentState == null ? null : pairLocalStore.resolveRequestedFile(currentState.requestedFileName());
        if (resolvedRequestedFile == null) {
            throw new IllegalStateException("Favorite action requires current file.");
        }
        if (pairLocalStore.isFavoriteFile(resolvedRequestedFile.uri())) {
            pairLocalStore.removeFavoriteFile(resolvedRequestedFile.uri());
        } else {
            pairLocalStore.rememberFavoriteFile(
                    resolvedRequestedFile.localFileName(),
                    resolvedRequestedFile.uri()
            );
        }
        renderCurrentPairScreen();
    }

    /**
     * Drops the last extension only when the dot is not the first character. For example,
     * "Report.pdf" gives "Report.caravan-annotations.json", ".notes" stays whole, and null gives
     * "annotations.caravan-annotations.json".
     */
    private String buildAnnotationExportFileName(String requestedFileName) {
        String safeName = requestedFileName == null || requestedFileName.isEmpty()
                ? "annotations"
                : requestedFileName;
        int extensionIndex = safeName.lastIndexOf('.');
        String baseName = extensionIndex > 0 ? safeName.substring(0, extensionIndex) : safeName;
        return baseName + ".caravan-annotations.json";
    }

    /**
     * The menu has one choice, and any selection opens settings for the active peer.
     */
    private void showAccountMenu(View anchor) {
        ManagerAnchoredMenu.showChoices(
                anchor,
                List.of(
                        new ManagerAnchoredMenu.ChoiceItem(
                                getString(R.string.manager_bottom_settings)
                        )
                ),
                -1,
                which -> openSettings()
        );
    }

    /**
     * Swap appears only in a real pair. The current device gets show-self, and another device gets
     * unpair only while a real peer is selected. With no entries, no menu appears.
     */
    private void showDeviceActions(View anchor, Protocol.DeviceState device, boolean currentDevice, boolean realPair) {
        List<ManagerAnchoredMenu.ActionItem> actions = new ArrayList<>();
        if (realPair) {
            actions.add(
                    new ManagerAnchoredMenu.ActionItem(
                            R.drawable.ic_viewer_reorder,
                            R.string.manager_device_action_swap,
                            false,
                            this::swapSides
                    )
            );
        }
        if (currentDevice) {
            actions.add(
                    new ManagerAnchoredMenu.ActionItem(
                            R.drawable.ic_action_view,
                            R.string.manager_device_action_show_self,
                            false,
                            () -> openSelf(device)
                    )
            );
        } else if (hasSelectedPeerDevice()) {
            actions.add(
                    new ManagerAnchoredMenu.ActionItem(
                            R.drawable.ic_viewer_close,
                            R.string.manager_device_action_unpair,
                            true,
                            this::unpair
                    )
            );
        }
        if (actions.isEmpty()) {
            return;
        }
        ManagerAnchoredMenu.showActions(
                anchor,
                actions
        );
    }

    /**
     * True when the screen targets a device other than this one, meaning it is not a self-pair.
     */
    private boolean hasSelectedPeerDevice() {
        return peerDeviceId != null && !peerDeviceId.equals(pairLocalStore.getDeviceId());
    }

}
