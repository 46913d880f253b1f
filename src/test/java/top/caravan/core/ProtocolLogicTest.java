/*
 * Tests the pure state transitions of ProtocolLogic on PairState values: each operation takes a
 * state, a device id and a timestamp and returns a new state, or the same instance when nothing
 * changes, which the assertSame checks rely on. Two builders give the common starting points, a
 * requested file and a running viewer. Each test then checks one rule: joining and renaming,
 * ignoring unknown devices, leaving, requesting a file, reporting its state, starting and closing
 * the viewer, swapping devices, and changing paging mode or anchor page.
 */
package top.caravan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static top.caravan.core.Protocol.RequestedFileState.MISSING;
import static top.caravan.core.Protocol.RequestedFileState.READY;
import static top.caravan.core.Protocol.RequestedFileState.UNKNOWN;

import org.junit.Test;

import java.util.List;

public class ProtocolLogicTest {

    /**
     * The annotation info carried by READY devices; the viewer starts only once every ready device
     * has reported it.
     */
    private static final Protocol.AnnotationInfo INFO = new Protocol.AnnotationInfo(true, 5L, "hash", 10L);

    /** Devices A and B joined; A requested "a.pdf" with annotation info, B not reported yet. */
    private static Protocol.PairState requested() {
        // Timestamps rise by one per step, so a changed state's updatedAt shows which step made
        // it.
        Protocol.PairState state = ProtocolLogic.joinPair(ProtocolLogic.emptyPairState(), "A", "Alpha", 1L);
        state = ProtocolLogic.joinPair(state, "B", "Beta", 2L);
        return ProtocolLogic.requestOpenFile(state, "A", "a.pdf", INFO, 3L);
    }

    private static Protocol.PairState viewing() {
        // B reports the file ready with the same info, which, with A already ready as requester,
        // starts the viewer.
        return ProtocolLogic.reportRequestedFileState(requested(), "B", READY, INFO, 4L);
    }

    @Test
    public void joinAddsUnknownDeviceAndRepeatedJoinRenamesInPlace() {
        Protocol.PairState state = requested();
        assertEquals(List.of("A", "B"), List.of(state.devices().get(0).id(), state.devices().get(1).id()));
        // B has not reported yet, while A stays READY as the requester.
        assertEquals(UNKNOWN, state.devices().get(1).requestedFileState());

        // Joining again as A keeps its position, file state and info and only renames it;
        // updatedAt becomes 9.
        Protocol.PairState renamed = ProtocolLogic.joinPair(state, "A", "Alpha 2", 9L);
        assertEquals(new Protocol.DeviceState("A", "Alpha 2", READY, INFO), renamed.devices().get(0));
        assertEquals(2, renamed.devices().size());
        assertEquals(9L, renamed.updatedAt());

        // A join that changes nothing returns the same instance and keeps updatedAt at 9, not 10.
        assertSame(renamed, ProtocolLogic.joinPair(renamed, "A", "Alpha 2", 10L));
    }

    @Test
    public void unknownDeviceChangesNothing() {
        Protocol.PairState state = viewing();
        // X never joined, so every operation returns its input unchanged.
        assertSame(state, ProtocolLogic.leavePair(state, "X", 9L));
        assertSame(state, ProtocolLogic.requestOpenFile(state, "X", "b.pdf", INFO, 9L));
        assertSame(state, ProtocolLogic.reportRequestedFileState(state, "X", MISSING, null, 9L));
        assertSame(state, ProtocolLogic.startViewing(state, "X", 9L));
        assertSame(state, ProtocolLogic.closeViewing(state, "X", 9L));
        assertSame(state, ProtocolLogic.swapDevices(state, "X", 9L));
        assertSame(state, ProtocolLogic.setPagingMode(state, "X", Protocol.PagingMode.SHIFT, 9L));
        assertSame(state, ProtocolLogic.setAnchorPage(state, "X", 3, 9L));
    }

    @Test
    public void leaveOfOnlyReadyDeviceStopsViewerButKeepsFile() {
        // A is the only READY device; once it leaves, only B remains and it is UNKNOWN, so the
        // viewer stops while the requested file name survives.
        Protocol.PairState state = ProtocolLogic.startViewing(requested(), "A", 4L);
        Protocol.PairState left = ProtocolLogic.leavePair(state, "A", 5L);
        assertEquals(List.of(new Protocol.DeviceState("B", "Beta", UNKNOWN, null)), left.devices());
        assertEquals("a.pdf", left.requestedFileName());
        assertFalse(left.viewer().active());
    }

    @Test
    public void leaveOfLastDeviceClearsFileAndResetsViewerKeepingPagingMode() {
        // Builds an active viewer in DUPLICATE mode with only A left and the anchor at page 4.
        Protocol.PairState state = ProtocolLogic.setPagingMode(viewing(), "A", Protocol.PagingMode.DUPLICATE, 5L);
        state = ProtocolLogic.setAnchorPage(ProtocolLogic.leavePair(state, "B", 6L), "A", 4, 7L);
        assertTrue(state.viewer().active());

        Protocol.PairState empty = ProtocolLogic.leavePair(state, "A", 8L);
        assertTrue(empty.devices().isEmpty());
        assertNull(empty.requestedFileName());
        // The reset keeps DUPLICATE but returns the anchor to 0.
        assertEquals(new Protocol.ViewerState(false, Protocol.PagingMode.DUPLICATE, 0, true), empty.viewer());
    }

    @Test
    public void requestMarksRequesterReadyOthersUnknownAndStopsViewer() {
        // B asks for a new file while viewing: B becomes READY with its info, A drops to UNKNOWN
        // with no info, and the viewer stops.
        Protocol.PairState state = ProtocolLogic.requestOpenFile(viewing(), "B", "b.pdf", INFO, 5L);
        assertEquals("b.pdf", state.requestedFileName());
        assertEquals(List.of(new Protocol.DeviceState("A", "Alpha", UNKNOWN, null),
                new Protocol.DeviceState("B", "Beta", READY, INFO)), state.devices());
        assertFalse(state.viewer().active());
    }

    @Test
    public void requestOnSingleDeviceStartsViewingOnlyWithAnnotationInfo() {
        // With a single device the requester is the only one that must be ready, so the presence
        // of annotation info alone decides whether the viewer starts.
        Protocol.PairState single = ProtocolLogic.joinPair(ProtocolLogic.emptyPairState(), "A", "Alpha", 1L);
        assertFalse(ProtocolLogic.requestOpenFile(single, "A", "a.pdf", null, 2L).viewer().active());
        assertTrue(ProtocolLogic.requestOpenFile(single, "A", "a.pdf", INFO, 2L).viewer().active());
    }

    @Test
    public void reportMissingDropsAnnotationInfoAndDoesNotStart() {
        // MISSING discards the info passed with it.
        Protocol.PairState state = ProtocolLogic.reportRequestedFileState(requested(), "B", MISSING, INFO, 4L);
        assertEquals(new Protocol.DeviceState("B", "Beta", MISSING, null), state.devices().get(1));
        assertFalse(state.viewer().active());
    }

    @Test
    public void reportReadyStartsViewerOnceAllReadyHaveReported() {
        // READY without info counts as not yet reported, so the viewer waits; the later report
        // with INFO starts it in BLOCK mode at page 0.
        Protocol.PairState unreported = ProtocolLogic.reportRequestedFileState(requested(), "B", READY, null, 4L);
        assertFalse(unreported.viewer().active());

        Protocol.PairState started = ProtocolLogic.reportRequestedFileState(unreported, "B", READY, INFO, 5L);
        assertEquals(new Protocol.ViewerState(true, Protocol.PagingMode.BLOCK, 0, true), started.viewer());
    }

    @Test
    public void reportReadyWithoutRequestedFileDoesNotStart() {
        // No file has been requested, so a READY report is stored but nothing starts.
        Protocol.PairState state = ProtocolLogic.joinPair(ProtocolLogic.emptyPairState(), "A", "Alpha", 1L);
        state = ProtocolLogic.reportRequestedFileState(state, "A", READY, INFO, 2L);
        assertEquals(READY, state.devices().get(0).requestedFileState());
        assertFalse(state.viewer().active());
    }

    @Test
    public void startViewingNeedsTheCallerReady() {
        Protocol.PairState state = requested();
        // B is UNKNOWN in requested(), so its start returns the same state; A, the requester, is
        // READY.
        assertSame(state, ProtocolLogic.startViewing(state, "B", 4L));
        assertTrue(ProtocolLogic.startViewing(state, "A", 4L).viewer().active());
    }

    @Test
    public void closeViewingResetsActiveViewerAndIgnoresInactiveOne() {
        Protocol.PairState state = ProtocolLogic.setPagingMode(viewing(), "A", Protocol.PagingMode.SHIFT, 5L);
        state = ProtocolLogic.setAnchorPage(state, "B", 7, 6L);
        // Any joined device may close: SHIFT stays, the anchor goes from 7 back to 0, the file
        // name is kept, and a second close returns the same instance.
        Protocol.PairState closed = ProtocolLogic.closeViewing(state, "B", 7L);
        assertEquals(new Protocol.ViewerState(false, Protocol.PagingMode.SHIFT, 0, true), closed.viewer());
        assertEquals("a.pdf", closed.requestedFileName());
        assertSame(closed, ProtocolLogic.closeViewing(closed, "A", 8L));
    }

    @Test
    public void swapExchangesFirstTwoDevicesAndNeedsTwo() {
        Protocol.PairState state = viewing();
        // Either device may swap; the first two entries trade places.
        Protocol.PairState swapped = ProtocolLogic.swapDevices(state, "B", 5L);
        assertEquals(List.of(state.devices().get(1), state.devices().get(0)), swapped.devices());

        // With one device left, a swap returns the same instance.
        Protocol.PairState single = ProtocolLogic.leavePair(state, "B", 6L);
        assertSame(single, ProtocolLogic.swapDevices(single, "A", 7L));
    }

    @Test
    public void pagingModeAndAnchorChangeOnlyTheirField() {
        Protocol.PairState state = viewing();
        Protocol.PairState shifted = ProtocolLogic.setPagingMode(state, "B", Protocol.PagingMode.SHIFT, 5L);
        assertEquals(new Protocol.ViewerState(true, Protocol.PagingMode.SHIFT, 0, true), shifted.viewer());
        assertEquals(state.devices(), shifted.devices());

        // Setting the anchor again to its current value returns the same instance, keeping
        // updatedAt at 6.
        Protocol.PairState anchored = ProtocolLogic.setAnchorPage(shifted, "A", 12, 6L);
        assertEquals(new Protocol.ViewerState(true, Protocol.PagingMode.SHIFT, 12, true), anchored.viewer());
        assertEquals(6L, anchored.updatedAt());
        assertSame(anchored, ProtocolLogic.setAnchorPage(anchored, "B", 12, 7L));
    }
}
