/*
 * Tests viewing on a pair of two devices: this device runs the manager and viewer, and the peer is
 * a second pair session acting for another device. pairAndView builds the manager for the peer id,
 * has the peer join, picks the PDF and has the peer report its file state, then starts the viewer.
 * Tests then change paging, order, annotations or the peer's anchor, and check both this device's
 * page indicator and the page the peer would show. The peer's page is worked out from the shared
 * state with the same navigation rules the viewer uses, and each test gives the peer its own id.
 */
package top.caravan.ui.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static top.caravan.ui.viewer.ViewerActivityTest.chooseMenuItem;
import static top.caravan.ui.viewer.ViewerActivityTest.click;
import static top.caravan.ui.viewer.ViewerActivityTest.drag;
import static top.caravan.ui.viewer.ViewerActivityTest.idle;
import static top.caravan.ui.viewer.ViewerActivityTest.pick;
import static top.caravan.ui.viewer.ViewerActivityTest.startViewer;
import static top.caravan.ui.viewer.ViewerActivityTest.text;
import static top.caravan.TestPairs.state;

import android.app.Application;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import top.caravan.R;
import top.caravan.TestFiles;
import top.caravan.core.LocalStore;
import top.caravan.core.PairSession;
import top.caravan.core.Protocol;
import top.caravan.core.firebase.FirebaseAnnotationTransfers;
import top.caravan.core.firebase.FirebasePairSession;
import top.caravan.ui.ViewerActivity;
import top.caravan.ui.manager.ManagerActivity;
import top.caravan.ui.manager.ManagerIntents;

/**
 * Paired viewing: this device runs the manager and the viewer; the peer is its own pair session
 * under its own id, meeting this one in the database stand-in. Each test uses its own peer id.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTwoDevicesTest {
    /**
     * The peer's annotation info when it reports READY: no annotations and zero size.
     */
    private static final Protocol.AnnotationInfo NO_ANNOTATIONS = new Protocol.AnnotationInfo(false, 0L, "", 0L);
    private final Application app = RuntimeEnvironment.getApplication();
    private final String localId = new LocalStore(app).getDeviceId();
    private FirebasePairSession peer;
    private String peerId;
    private ActivityController<ManagerActivity> manager;

    @Test
    public void pagingModesBlockShiftDuplicate() throws Exception {
        ViewerActivity viewer = pairAndView("modes", Protocol.RequestedFileState.READY, 6);
        assertEquals("1 / 6", text(viewer, R.id.pageIndicatorView));
        // In block mode with two READY devices each has its own page: anchor 0 shows page 1 here
        // and page index 1 on the peer.
        assertEquals(1, peerPage());
        assertEquals("Block - 1/2", text(viewer, R.id.viewerMetaView));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.viewerMetaView).getVisibility());
        // The swipe's page slide runs while the peer's state for it arrives.
        drag(viewer.findViewById(R.id.documentTouchView), 250, 200, 50, 200);
        // One forward swipe steps the anchor by 2 to 2, so this device shows page 3 and the peer
        // page index 3.
        assertEquals("3 / 6", text(viewer, R.id.pageIndicatorView));
        assertEquals(3, peerPage());

        click(viewer, R.id.scrollModeButton);
        chooseMenuItem(1);
        assertEquals("Shift - 1/2", text(viewer, R.id.viewerMetaView));
        click(viewer, R.id.nextButton);
        // Shift steps by one: anchor 3 is page 4 here and page index 4 on the peer.
        assertEquals("4 / 6", text(viewer, R.id.pageIndicatorView));
        assertEquals(4, peerPage());

        click(viewer, R.id.scrollModeButton);
        chooseMenuItem(2);
        assertEquals("4 / 6", text(viewer, R.id.pageIndicatorView));
        // Duplicate keeps anchor 3 and gives the peer the same page instead of the next one.
        assertEquals(3, peerPage());
        // The peer turns the shared page.
        peer.setAnchorPage(5);
        idle();
        assertEquals("6 / 6", text(viewer, R.id.pageIndicatorView));

        LocalStore store = new LocalStore(app);
        store.setStartPagingMode(LocalStore.StartPagingMode.LAST_USED);
        // With LAST_USED as the start mode, the default paging mode is the one used last, here
        // duplicate.
        assertEquals(Protocol.PagingMode.DUPLICATE, store.getDefaultPagingMode());
    }

    @Test
    public void reorderSwapsPagesAndCloseEndsViewingForThePair() throws Exception {
        ViewerActivity viewer = pairAndView("swap", Protocol.RequestedFileState.READY, 5);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.reorderButton).getVisibility());
        click(viewer, R.id.reorderButton);
        // Reordering swaps the two devices: the peer now takes the anchor page 0 and this device
        // the next one.
        assertEquals("2 / 5", text(viewer, R.id.pageIndicatorView));
        assertEquals(0, peerPage());
        assertEquals("Block - 2/2", text(viewer, R.id.viewerMetaView));
        // The last block of five pages leaves this device, now second, without a page.
        click(viewer, R.id.lastButton);
        // The last block anchor for five pages is 4, which the peer shows; this device's page
        // index 5 is past the end.
        assertEquals(4, peerPage());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.noPagePlaceholderHost).getVisibility());

        click(viewer, R.id.closeViewerButton);
        assertFalse(state(peer).viewer().active());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void peerWithoutTheFileIsLeftOut() throws Exception {
        ViewerActivity viewer = pairAndView("missing", Protocol.RequestedFileState.MISSING, 4);
        assertEquals("1 / 4", text(viewer, R.id.pageIndicatorView));
        // A peer with the file MISSING is not counted, so viewing acts as a single device: no meta
        // line and a step of one.
        assertEquals(View.GONE, viewer.findViewById(R.id.viewerMetaView).getVisibility());
        click(viewer, R.id.nextButton);
        assertEquals("2 / 4", text(viewer, R.id.pageIndicatorView));
    }

    @Test
    public void savedAnnotationsReachThePeer() throws Exception {
        ViewerActivity viewer = pairAndView("notes", Protocol.RequestedFileState.READY, 2);
        List<FirebaseAnnotationTransfers.Transfer> received = new ArrayList<>();
        // The observer is registered under the peer's id before saving, so the transfer sent to
        // the peer is caught.
        FirebaseAnnotationTransfers.observe(app, peerId, received::add);
        click(viewer, R.id.editButton);
        drag(viewer.findViewById(R.id.documentTouchView), 60, 100, 240, 100);
        click(viewer, R.id.saveAnnotationButton);
        idle();
        assertEquals(1, received.size());
        FirebaseAnnotationTransfers.Transfer transfer = received.get(0);
        assertEquals(localId, transfer.sourceDeviceId());
        assertEquals("Guide.pdf", transfer.requestedFileName());
        Protocol.AnnotationInfo info = new LocalStore(app).getRequestedFileAnnotationInfo("Guide.pdf");
        assertTrue(info.hasAnnotations());
        assertEquals(info, transfer.bundle().annotationInfo());
        assertEquals(info, state(peer).devices().get(0).annotationInfo());
        assertEquals(1, transfer.bundle().pages().size());
        File[] documents = new File(app.getFilesDir(), "annotations").listFiles();
        // The bundle carries the saved page file's exact bytes, not a new encoding of the overlay.
        assertArrayEquals(Files.readAllBytes(new File(documents[0], "page-0001.png").toPath()),
                transfer.bundle().pages().get(0).pngBytes());
    }

    /**
     * The manager for the peer connects first, the peer joins, this device opens the PDF, the
     * peer reports its file state, and the viewer the manager starts is built.
     */
    private ViewerActivity pairAndView(String name, Protocol.RequestedFileState peerFile, int pages) throws Exception {
        // A per-test peer id keeps each test's pair apart from the others' in the database.
        peerId = "viewer-peer-" + name;
        manager = Robolectric.buildActivity(ManagerActivity.class,
                ManagerIntents.createIntent(app, ManagerActivity.class, peerId)).setup();
        idle();
        peer = new FirebasePairSession(FirebaseDatabase.getInstance(), peerId, localId);
        // Any error while joining fails the test at once.
        peer.joinPair("Peer tablet", new PairSession.OperationCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        idle();
        pick(manager.get(), TestFiles.writePdf(app.getFilesDir(), "Guide.pdf", pages));
        peer.reportRequestedFileState(peerFile,
                peerFile == Protocol.RequestedFileState.READY ? NO_ANNOTATIONS : null);
        idle();
        // A READY peer lets viewing start on its own; otherwise it is started from the manager's
        // action.
        if (peerFile != Protocol.RequestedFileState.READY) {
            click(manager.get(), R.id.startViewingAction);
        }
        List<Protocol.DeviceState> devices = state(peer).devices();
        // The pair lists this device first and the peer second, the order the paging assertions
        // rely on.
        assertEquals(List.of(localId, peerId), List.of(devices.get(0).id(), devices.get(1).id()));
        assertTrue(state(peer).viewer().active());
        return startViewer(manager).get();
    }

    /** The page the peer shows: its place among the READY devices, as its own viewer reckons it. */
    private int peerPage() {
        Protocol.PairState state = state(peer);
        List<Protocol.DeviceState> ready = new ArrayList<>();
        for (Protocol.DeviceState device : state.devices()) {
            if (device.requestedFileState() == Protocol.RequestedFileState.READY) {
                ready.add(device);
            }
        }
        // Only READY devices are counted, so the peer's index among them decides its page.
        return ViewerNavigation.getPageIndex(state.viewer().pagingMode(), state.viewer().anchorPage(),
                ViewerNavigation.findCurrentDeviceIndex(ready, peerId));
    }
}
