/*
 * Pairing, file requests, annotation sync and device menus are driven end to end under
 * Robolectric. This device runs the real manager, scanner and self-pairing screens, while a Peer
 * object plays the other device through its session, shared state, received requests and
 * transfers. Most tests reach a paired manager via paired, or an unpaired one via start, then act
 * on either side. After each action the main looper is run, and assertions check the peer's state,
 * the LocalStore, the card views and the intents queued on the application. ShadowScannerView
 * replaces the camera view and keeps the barcode callback, so a test can feed a decoded QR text
 * straight to the scanner.
 */
package top.caravan.ui.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import top.caravan.R;
import top.caravan.TestFiles;
import top.caravan.core.AnnotationBundle;
import top.caravan.core.LocalStore;
import top.caravan.core.Protocol;
import top.caravan.core.firebase.FirebaseAnnotationTransfers;
import top.caravan.core.firebase.FirebasePairingRequests.Request;
import top.caravan.core.firebase.FirebasePairingRequests.RequestType;
import top.caravan.ui.PairingScannerActivity;
import top.caravan.ui.PairingSelfActivity;
import top.caravan.ui.ViewerActivity;
import top.caravan.ui.manager.ManagerActivity;
import top.caravan.ui.manager.ManagerIntents;
import top.caravan.ui.viewer.AnnotationStorage;

/** Issue 5's jobs: this device runs the real screens, the peer runs the classes its app would (Peer). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairingTest.ShadowScannerView.class, instrumentedPackages = "com.journeyapps.barcodescanner")
public class PairingTest {
    /**
     * Folder the test PDFs are written into; it is emptied per test by the rule.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * store shares the application with the activities under test, so it sees the device id,
     * pairings and file mappings they save.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalStore store = new LocalStore(app);
    private final Peer peer = new Peer("Tablet");
    /**
     * This device's id, read from the store in setUp and used as the target of every peer request.
     */
    private String hostId;

    @Before
    public void setUp() {
        hostId = store.getDeviceId();
        // The scanner screen needs the camera permission granted to get as far as registering its
        // barcode callback.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // callback is static, so it is cleared here to keep a callback from an earlier test from
        // being used.
        ShadowScannerView.callback = null;
    }

    @Test
    public void selfScreenShowsUpperCaseIdAndQrOfThisDevice() throws Exception {
        // On an unpaired manager, clicking the left card starts the self-pairing screen; its
        // queued intent is rebuilt into a real activity.
        ManagerActivity manager = start(hostId).get();
        card(manager, R.id.leftDeviceCard).performClick();
        PairingSelfActivity self = Robolectric.buildActivity(PairingSelfActivity.class,
                nextStarted(PairingSelfActivity.class)).setup().get();
        // The id is shown upper case, while the QR payload carries the id as stored, the device
        // name and protocol version 2.
        assertEquals(hostId.toUpperCase(), text(self, R.id.selfPairingIdView));
        Protocol.QrPairingPayload payload = Protocol.QrPairingPayload.parse(decodeQr(self));
        assertEquals(hostId, payload.deviceId());
        assertEquals(store.getDeviceName(), payload.deviceName());
        assertEquals(2, payload.protocolVersion());
    }

    @Test
    public void typedIdPairsAndBadInputStays() {
        ActivityController<ManagerActivity> manager = start(hostId);
        ScanStep scan = openScanner(manager.get());
        TextView input = scan.scanner.findViewById(R.id.pairingIdInput);
        scan.scanner.findViewById(R.id.pairButton).performClick();
        assertEquals(app.getString(R.string.pairing_invalid_id), ShadowToast.getTextOfLatestToast());
        input.setText(new Protocol.QrPairingPayload(peer.id, "Old", 1).toJson());
        scan.scanner.findViewById(R.id.pairButton).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.pairing_incompatible_version)));
        assertFalse(scan.scanner.isFinishing());
        input.setText(" " + peer.id.toUpperCase() + " ");
        scan.scanner.findViewById(R.id.pairButton).performClick();
        assertPairRequested(manager, scan);
    }

    @Test
    public void scannedQrOfPeerSelfScreenPairs() throws Exception {
        // Builds the peer's own self screen only through create, which is enough to draw its QR
        // bitmap, so the test scans exactly the code the peer would show.
        Intent peerSelf = new Intent(app, PairingSelfActivity.class)
                .putExtra(PairingSelfActivity.EXTRA_DEVICE_ID, peer.id)
                .putExtra(PairingSelfActivity.EXTRA_DEVICE_NAME, peer.name);
        String qrText = decodeQr(Robolectric.buildActivity(PairingSelfActivity.class, peerSelf).create().get());
        ActivityController<ManagerActivity> manager = start(hostId);
        ScanStep scan = openScanner(manager.get());
        // Hands the decoded text to the callback the scanner registered, as a camera read would;
        // the scanner must fill the input with the upper-cased id before it finishes.
        ShadowScannerView.callback.barcodeResult(new BarcodeResult(
                new Result(qrText, null, null, BarcodeFormat.QR_CODE), null));
        assertEquals(peer.id.toUpperCase(), text(scan.scanner, R.id.pairingIdInput));
        assertPairRequested(manager, scan);
    }

    @Test
    public void pairRequestWhileQrScreenAndSelfManagerOpenEndsInOneManager() {
        ActivityController<ManagerActivity> manager = start(hostId);
        card(manager.get(), R.id.leftDeviceCard).performClick();
        ActivityController<PairingSelfActivity> self = Robolectric.buildActivity(PairingSelfActivity.class,
                nextStarted(PairingSelfActivity.class)).setup();
        idle();
        peer.send(hostId, RequestType.PAIR);
        idle();
        assertEquals(List.of(peer.id), store.getPairedDeviceIds());
        assertEquals(1, managersFor(peer.id, drainStarted()));
        assertTrue(self.get().isFinishing());

        // The QR screen alone (an opaque theme stops the manager below it) opens the manager too.
        self.pause().stop().destroy();
        manager.pause().stop().destroy();
        Peer other = new Peer("Laptop");
        ActivityController<PairingSelfActivity> alone = Robolectric.buildActivity(PairingSelfActivity.class,
                self.getIntent()).setup();
        other.send(hostId, RequestType.PAIR);
        idle();
        // The newer pairing is listed first, and the earlier peer stays paired.
        assertEquals(List.of(other.id, peer.id), store.getPairedDeviceIds());
        assertEquals(1, managersFor(other.id, drainStarted()));
        assertTrue(alone.get().isFinishing());
    }

    @Test
    public void pairedManagerShowsBothCardsInStateOrder() {
        // The devices list in the shared state puts the peer first and this device second. The
        // cards follow that order with numbers 1 and 2, only this device's card shows the current
        // chip, and the plus card is hidden because both places are taken.
        ManagerActivity manager = paired().get();
        List<Protocol.DeviceState> devices = peer.state.devices();
        assertEquals(List.of(peer.id, hostId), List.of(devices.get(0).id(), devices.get(1).id()));
        View left = card(manager, R.id.leftDeviceCard);
        View right = card(manager, R.id.rightDeviceCard);
        assertEquals("1", text(left, R.id.deviceNumberView));
        assertEquals(peer.name, text(left, R.id.deviceTitleView));
        assertEquals(View.GONE, left.findViewById(R.id.deviceCurrentChipView).getVisibility());
        assertEquals("2", text(right, R.id.deviceNumberView));
        assertEquals(store.getDeviceName(), text(right, R.id.deviceTitleView));
        assertEquals(View.VISIBLE, right.findViewById(R.id.deviceCurrentChipView).getVisibility());
        String waiting = app.getString(R.string.device_status_waiting_file);
        assertEquals(waiting, text(left, R.id.deviceStatusChipView));
        assertEquals(waiting, text(right, R.id.deviceStatusChipView));
        assertEquals(View.GONE, manager.findViewById(R.id.rightPlusCard).getVisibility());
        assertEquals("1. " + peer.name, text(manager.findViewById(R.id.firstDeviceChip), R.id.deviceChipLabelView));
        assertEquals("2. " + store.getDeviceName(),
                text(manager.findViewById(R.id.secondDeviceChip), R.id.deviceChipLabelView));
    }

    @Test
    public void fileRequestReadyMissingAndLocate() throws Exception {
        ManagerActivity manager = paired().get();
        pickFile(manager, R.id.openFileAction, TestFiles.writePdf(folder.getRoot(), "a.pdf", 2));
        assertEquals("a.pdf", peer.state.requestedFileName());
        Protocol.AnnotationInfo hostInfo = peer.device(hostId).annotationInfo();
        assertEquals(Protocol.RequestedFileState.READY, peer.device(hostId).requestedFileState());

        peer.session.reportRequestedFileState(Protocol.RequestedFileState.MISSING, null);
        idle();
        View peerCard = card(manager, R.id.leftDeviceCard);
        assertEquals(app.getString(R.string.device_status_no_file), text(peerCard, R.id.deviceStatusChipView));
        assertTrue(peerCard.isActivated());
        assertNull(startedOf(ViewerActivity.class, drainStarted()));

        peer.session.reportRequestedFileState(Protocol.RequestedFileState.READY, hostInfo);
        idle();
        assertTrue(peer.state.viewer().active());
        assertEquals(peer.id, startedOf(ViewerActivity.class, drainStarted())
                .getStringExtra("top.caravan.PEER_DEVICE_ID"));

        // A file requested by the peer that this device does not have is reported MISSING and
        // shows the locate tile. Locating a copy with another name maps the peer's file name to
        // the copy's URI and reports READY.
        peer.session.requestOpenFile("peer-only.pdf", hostInfo);
        idle();
        assertEquals(Protocol.RequestedFileState.MISSING, peer.device(hostId).requestedFileState());
        assertEquals(View.VISIBLE, manager.findViewById(R.id.locateFileAction).getVisibility());
        File copy = TestFiles.writePdf(folder.getRoot(), "my copy.pdf", 1);
        pickFile(manager, R.id.locateFileAction, copy);
        assertEquals("peer-only.pdf", peer.state.requestedFileName());
        assertEquals(Protocol.RequestedFileState.READY, peer.device(hostId).requestedFileState());
        assertEquals(Uri.fromFile(copy), store.getRequestedFileUri("peer-only.pdf"));
    }

    @Test
    public void swapFromDeviceMenuReversesOrderOnBoth() {
        ManagerActivity manager = paired().get();
        // The left card is the peer's, and clicking it opens the device menu whose swap entry
        // reverses the order in the shared state and on the cards.
        card(manager, R.id.leftDeviceCard).performClick();
        clickMenuItem(R.string.manager_device_action_swap);
        idle();
        assertEquals(hostId, peer.state.devices().get(0).id());
        assertEquals(store.getDeviceName(), text(card(manager, R.id.leftDeviceCard), R.id.deviceTitleView));
        assertEquals(peer.name, text(card(manager, R.id.rightDeviceCard), R.id.deviceTitleView));
    }

    @Test
    public void unpairFromMenuOrFromPeerReturnsToSelfPair() {
        ActivityController<ManagerActivity> manager = paired();
        card(manager.get(), R.id.leftDeviceCard).performClick();
        clickMenuItem(R.string.manager_device_action_unpair);
        idle();
        assertEquals(List.of(new Request(hostId, RequestType.UNPAIR)), peer.requests);
        assertEquals(List.of(), store.getPairedDeviceIds());
        assertEquals(1, managersFor(hostId, drainStarted()));
        assertTrue(manager.get().isFinishing());
        // close runs the main looper 1.1 seconds past destroy, so tasks the old manager delayed
        // run before the second manager is built.
        close(manager);

        ActivityController<ManagerActivity> again = paired();
        peer.send(hostId, RequestType.UNPAIR);
        idle();
        assertEquals(List.of(), store.getPairedDeviceIds());
        assertEquals(1, managersFor(hostId, drainStarted()));
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void peerOfflineShowsNoNetworkCardAndReconnects() throws Exception {
        ManagerActivity manager = paired().get();
        // With the peer's presence gone, picking a file fills the right card with the no-network
        // title, local-only status and offline message, and still hides the plus card.
        peer.dropPresence();
        idle();
        pickFile(manager, R.id.openFileAction, TestFiles.writePdf(folder.getRoot(), "b.pdf", 1));
        View right = card(manager, R.id.rightDeviceCard);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(app.getString(R.string.device_title_no_network), text(right, R.id.deviceTitleView));
        assertEquals(app.getString(R.string.device_status_local_only), text(right, R.id.deviceStatusChipView));
        assertEquals(app.getString(R.string.pair_connection_no_internet_message), text(right, R.id.deviceDetailView));
        assertEquals(View.GONE, manager.findViewById(R.id.rightPlusCard).getVisibility());

        // Rejoining restores the peer-first order and the card titles.
        peer.join(hostId);
        idle();
        assertEquals(List.of(peer.id, hostId), List.of(peer.state.devices().get(0).id(), peer.state.devices().get(1).id()));
        assertEquals(peer.name, text(card(manager, R.id.leftDeviceCard), R.id.deviceTitleView));
        assertEquals(store.getDeviceName(), text(card(manager, R.id.rightDeviceCard), R.id.deviceTitleView));
    }

    @Test
    public void rememberedPeerComingOnlineRePairs() {
        store.rememberPairedDeviceId(peer.id);
        ActivityController<ManagerActivity> manager = start(hostId);
        peer.online();
        idle();
        assertEquals(List.of(new Request(hostId, RequestType.AUTO_PAIR)), peer.requests);
        peer.send(hostId, RequestType.AUTO_CONFIRM);
        idle();
        assertEquals(1, managersFor(peer.id, drainStarted()));
        assertTrue(manager.get().isFinishing());
    }

    @Test
    public void newerAnnotationsMoveToTheOutdatedDevice() throws Exception {
        ManagerActivity manager = paired().get();
        File pdf = TestFiles.writePdf(folder.getRoot(), "c.pdf", 2);
        AnnotationStorage storage = new AnnotationStorage(app);
        // This device has an overlay on page 1 of c.pdf. The peer reports READY with empty
        // annotation info, so exactly one transfer carrying this device's bundle is expected.
        storage.savePageOverlay(Uri.fromFile(pdf).toString(), 1, page(0xFFFF0000));
        pickFile(manager, R.id.openFileAction, pdf);
        peer.session.reportRequestedFileState(Protocol.RequestedFileState.READY,
                new Protocol.AnnotationInfo(false, 0L, "", 0L));
        idle();
        AnnotationBundle mine = storage.exportDocument(Uri.fromFile(pdf).toString());
        assertEquals(1, peer.transfers.size());
        assertBundle(mine, peer.transfers.get(0).bundle());

        // Waits so the second save happens at a later clock time than the first, making the
        // peer-side bundle the newer one.
        Thread.sleep(2);
        // The newer bundle is built under a separate key in the same storage, then announced by
        // the peer and published through the annotation transfer service. This device must import
        // it into c.pdf and report the new annotation info.
        storage.savePageOverlay("peer-side", 0, page(0xFF0000FF));
        AnnotationBundle newer = storage.exportDocument("peer-side");
        peer.session.reportRequestedFileState(Protocol.RequestedFileState.READY, newer.annotationInfo());
        FirebaseAnnotationTransfers.publish(app, hostId, peer.id, "c.pdf", newer,
                new FirebaseAnnotationTransfers.PublishCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(String message) {
                        // A failed publish fails the test from inside the callback.
                        throw new AssertionError(message);
                    }
                });
        idle();
        assertBundle(newer, storage.exportDocument(Uri.fromFile(pdf).toString()));
        assertEquals(newer.annotationInfo(), peer.device(hostId).annotationInfo());
    }

    @Test
    public void selfPairAutoPairsOnlyRememberedDevicesAndAnswersTheirAutoPair() {
        store.rememberPairedDeviceId(peer.id);
        ActivityController<ManagerActivity> manager = start(hostId);
        Peer stranger = new Peer("Stranger");
        stranger.online();
        idle();
        assertEquals(List.of(), stranger.requests);
        peer.send(hostId, RequestType.AUTO_PAIR);
        idle();
        assertEquals(List.of(new Request(hostId, RequestType.AUTO_CONFIRM)), peer.requests);
        assertEquals(1, managersFor(peer.id, drainStarted()));
        assertTrue(manager.get().isFinishing());
    }

    @Test
    public void pairedManagerKeepsItsPeerAgainstOtherDevices() {
        ActivityController<ManagerActivity> manager = paired();
        Peer other = new Peer("Other");
        store.rememberPairedDeviceId(other.id);
        other.send(hostId, RequestType.AUTO_PAIR);
        idle();
        assertEquals(List.of(), other.requests);
        other.send(hostId, RequestType.UNPAIR);
        peer.send(hostId, RequestType.AUTO_PAIR);
        idle();
        assertEquals(List.of(peer.id), store.getPairedDeviceIds());
        assertEquals(List.of(new Request(hostId, RequestType.AUTO_CONFIRM)), peer.requests);
        assertEquals(List.of(), drainStarted());
        assertFalse(manager.get().isFinishing());
        assertEquals(peer.name, text(card(manager.get(), R.id.leftDeviceCard), R.id.deviceTitleView));
    }

    @Test
    public void tilesAndViewerFollowThisDeviceStateNotThePeers() {
        ManagerActivity manager = paired().get();
        assertTiles(manager, R.id.openFileAction, R.id.openFileAction, R.id.selectLibraryAction);
        peer.session.requestOpenFile("elsewhere.pdf", new Protocol.AnnotationInfo(false, 0L, "", 0L));
        idle();
        peer.session.startViewing();
        idle();
        assertTrue(peer.state.viewer().active());
        assertNull(startedOf(ViewerActivity.class, drainStarted()));
        assertTiles(manager, R.id.locateFileAction,
                R.id.locateFileAction, R.id.selectLibraryAction, R.id.openFileAction);
        View peerCard = card(manager, R.id.leftDeviceCard);
        View hostCard = card(manager, R.id.rightDeviceCard);
        assertEquals(app.getString(R.string.device_status_ready), text(peerCard, R.id.deviceStatusChipView));
        assertTrue(peerCard.findViewById(R.id.deviceStatusChipView).isSelected());
        assertEquals(app.getString(R.string.device_status_no_file), text(hostCard, R.id.deviceStatusChipView));
        assertTrue(hostCard.isActivated());
        assertTrue(manager.findViewById(R.id.firstDeviceChip).findViewById(R.id.deviceChipStatusView).isSelected());
        assertTrue(manager.findViewById(R.id.secondDeviceChip).findViewById(R.id.deviceChipStatusView).isActivated());
    }

    /** The camera is a device: the scanner view keeps the callback the activity registers and opens no camera. */
    @Implements(DecoratedBarcodeView.class)
    public static class ShadowScannerView extends ShadowViewGroup {
        /**
         * Set by each decodeContinuous call from the scanner view; static so the tests can reach
         * it, and reset in setUp.
         */
        static BarcodeCallback callback;

        @Implementation
        protected void decodeContinuous(BarcodeCallback registered) {
            callback = registered;
        }

        /**
         * resume and pause do nothing, so no camera is ever opened.
         */
        @Implementation
        protected void resume() {
        }

        @Implementation
        protected void pause() {
        }
    }

    /**
     * Keeps the manager's for-result request together with the scanner built from it, so the
     * scanner's result can be fed back to the manager.
     */
    private record ScanStep(ShadowActivity.IntentForResult request, PairingScannerActivity scanner) {
    }

    /** The visible action tiles are exactly these, and the first one is the highlighted one. */
    private static void assertTiles(Activity manager, int primary, int... visible) {
        // Each of the four tiles is checked both ways: its visibility must match its presence in
        // visible, and its surface view must be selected exactly when it is primary.
        int[] all = {R.id.openFileAction, R.id.locateFileAction, R.id.selectLibraryAction, R.id.startViewingAction};
        for (int id : all) {
            View tile = manager.findViewById(id);
            boolean shown = Arrays.stream(visible).anyMatch(v -> v == id);
            assertEquals(shown, tile.getVisibility() == View.VISIBLE);
            assertEquals(id == primary, tile.findViewById(R.id.actionTileSurfaceView).isSelected());
        }
    }

    private ScanStep openScanner(ManagerActivity manager) {
        // On an unpaired manager, the right plus card starts the scanner for a result; the scanner
        // is built from that request's intent.
        manager.findViewById(R.id.rightPlusCard).performClick();
        ShadowActivity.IntentForResult request = shadowOf(manager).getNextStartedActivityForResult();
        return new ScanStep(request, Robolectric.buildActivity(PairingScannerActivity.class, request.intent).setup().get());
    }

    private void assertPairRequested(ActivityController<ManagerActivity> manager, ScanStep scan) {
        // The scanner must have finished, and its result code and intent are passed to the manager
        // as the activity result.
        assertTrue(scan.scanner.isFinishing());
        shadowOf(manager.get()).receiveResult(scan.request.intent,
                shadowOf(scan.scanner).getResultCode(), shadowOf(scan.scanner).getResultIntent());
        idle();
        // Exactly one PAIR request reaches the peer, one manager intent is queued for it, and it
        // is the only paired id.
        assertEquals(List.of(new Request(hostId, RequestType.PAIR)), peer.requests);
        assertEquals(1, managersFor(peer.id, drainStarted()));
        assertEquals(List.of(peer.id), store.getPairedDeviceIds());
    }

    /** The peer has joined; this device's manager for it is started and connected. */
    private ActivityController<ManagerActivity> paired() {
        // The peer joins the shared state before its id is remembered and before the manager for
        // it is started.
        peer.join(hostId);
        idle();
        store.rememberPairedDeviceId(peer.id);
        return start(peer.id);
    }

    private ActivityController<ManagerActivity> start(String peerId) {
        // Drains the intents started during setup, so later checks see only what the test's own
        // actions start.
        ActivityController<ManagerActivity> controller = Robolectric.buildActivity(ManagerActivity.class,
                ManagerIntents.createPairIntent(app, peerId)).setup();
        idle();
        drainStarted();
        return controller;
    }

    private void close(ActivityController<ManagerActivity> controller) {
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    private void pickFile(ManagerActivity manager, int tileId, File file) {
        manager.findViewById(tileId).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(manager).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private void clickMenuItem(int titleRes) {
        // Searches the rows of the latest popup by title text and clicks the first match; an
        // AssertionError names a title that is not there.
        ViewGroup items = shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.managerAnchoredMenuItemsView);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            if (app.getString(titleRes).equals(text(row, R.id.managerActionTitleView))) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + app.getString(titleRes));
    }

    private List<Intent> drainStarted() {
        List<Intent> intents = new ArrayList<>();
        // Pops every started intent queued on the application until none is left, so each call
        // empties the queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            intents.add(intent);
        }
        return intents;
    }

    private Intent nextStarted(Class<?> activity) {
        return startedOf(activity, drainStarted());
    }

    private static Intent startedOf(Class<?> activity, List<Intent> intents) {
        // First intent aimed at the given activity class, or null when there is none.
        return intents.stream().filter(i -> isFor(activity, i)).findFirst().orElse(null);
    }

    private static long managersFor(String peerId, List<Intent> intents) {
        // Counts the intents aimed at ManagerActivity whose peer extra equals peerId; assertions
        // expect 1, so duplicates show up.
        return intents.stream().filter(i -> isFor(ManagerActivity.class, i)
                && peerId.equals(ManagerIntents.getPeerDeviceId(i))).count();
    }

    private static boolean isFor(Class<?> activity, Intent intent) {
        // Intents without an explicit component never match.
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName());
    }

    private static View card(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String decodeQr(Activity self) throws Exception {
        // Copies the QR bitmap's pixels into an ARGB array for the ZXing QR reader.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) self.findViewById(R.id.selfQrView)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                // The drawn code is exact, so it is read as a pure barcode: the finder-pattern search
                // misreads a few random ids.
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    private static Bitmap page(int color) {
        // A 40 by 60 page overlay filled with one colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void assertBundle(AnnotationBundle expected, AnnotationBundle actual) {
        // Bundles match when their annotation info, page count, and each page's index and PNG
        // bytes are equal in the same order.
        assertEquals(expected.annotationInfo(), actual.annotationInfo());
        assertEquals(expected.pages().size(), actual.pages().size());
        for (int i = 0; i < expected.pages().size(); i++) {
            assertEquals(expected.pages().get(i).pageIndex(), actual.pages().get(i).pageIndex());
            assertTrue(Arrays.equals(expected.pages().get(i).pngBytes(), actual.pages().get(i).pngBytes()));
        }
    }

    /**
     * Runs only the tasks due now on the main looper; delayed ones wait for close.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
