/*
 * Tests that LocalPairSession tells observers of each real state change exactly once and skips
 * operations that change nothing. A second test checks that when another thread updates the state
 * while observers are still being told of an earlier change, the last state an observer receives
 * is the latest one.
 */
package top.caravan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LocalPairSessionTest {

    private final List<Protocol.PairState> seen = new ArrayList<>();
    private final PairSession.Observer observer = new PairSession.Observer() {
        @Override public void onStateChanged(Protocol.PairState state) { seen.add(state); }
        @Override public void onClosed() { }
        @Override public void onError(String message) { }
    };

    @Test
    public void notifiesOncePerRealChangeAndNotForNoOps() {
        LocalPairSession session = new LocalPairSession("A");
        session.observe(observer);
        // observe delivers the current state at once, so the list already holds the empty state.
        assertEquals(List.of(ProtocolLogic.emptyPairState()), seen);

        boolean[] joined = {false};
        session.joinPair("Alpha", new PairSession.OperationCallback() {
            @Override public void onSuccess() { joined[0] = true; }
            @Override public void onError(String message) { }
        });
        assertTrue(joined[0]);
        // A repeated join under the same name, a swap with one device and closing a viewer that is
        // not active change nothing, so the count stays at two.
        session.joinPair("Alpha", null);
        session.swapDevices();
        session.closeViewing();
        assertEquals(2, seen.size());
        assertEquals("Alpha", seen.get(1).devices().get(0).name());

        // With one device and annotation info supplied, the request starts the viewer at once,
        // giving the third state.
        session.requestOpenFile("a.pdf", new Protocol.AnnotationInfo(false, 0L, null, 0L));
        assertEquals(3, seen.size());
        assertTrue(seen.get(2).viewer().active());

        // Replacing with an equal state notifies nobody; a different state notifies once.
        session.replaceState(seen.get(2));
        assertEquals(3, seen.size());
        session.replaceState(ProtocolLogic.emptyPairState());
        assertEquals(4, seen.size());
    }

    @Test
    public void observersEndOnTheLatestStateWhenTwoThreadsUpdate() throws InterruptedException {
        LocalPairSession session = new LocalPairSession("A");
        Thread[] other = {null};
        session.observe(new PairSession.Observer() {
            @Override public void onStateChanged(Protocol.PairState state) {
                // Only the first non-empty state starts the other thread; joining with a 500 ms
                // limit keeps the test from hanging if the session holds the second update until
                // this callback returns.
                if (state.devices().isEmpty() || other[0] != null) return;
                // A second thread changes the state while this one is still telling observers of
                // the first change.
                other[0] = new Thread(() -> session.requestOpenFile("a.pdf", new Protocol.AnnotationInfo(false, 0L, null, 0L)));
                other[0].start();
                try {
                    other[0].join(500);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            @Override public void onClosed() { }
            @Override public void onError(String message) { }
        });
        session.observe(observer);
        session.joinPair("Alpha", null);
        // Waits for the other thread to finish before the last seen state is checked.
        other[0].join();
        assertTrue(seen.get(seen.size() - 1).viewer().active());
    }
}
