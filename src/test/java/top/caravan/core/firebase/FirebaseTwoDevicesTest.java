/*
 * Drives FirebaseConnector, FirebaseDevicePresence and FirebaseAnnotationTransfers against the
 * in-process database under Robolectric. Each test pumps the main looper after every step, so
 * database callbacks have run before the assertions. The tests cover two connectors joining one
 * shared pair state, presence published twice for one id, and annotation transfer delivery. In the
 * presence test only cancelling the newer publication removes the entry. The transfer test also
 * checks that the receiver's transfer node is cleared. The read helper takes a one-off snapshot of
 * a path to check what the code left in the database.
 */
package top.caravan.core.firebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import top.caravan.core.AnnotationBundle;
import top.caravan.core.PairSession;
import top.caravan.core.Protocol;
import top.caravan.core.Subscription;

/** Two device ids in one process meet in the database stand-in; each test uses its own ids. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTwoDevicesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void twoConnectorsJoinOnePairState() {
        List<PairSession> connected = new ArrayList<>();
        FirebaseConnector phone = new FirebaseConnector(context, "join-a", "join-b", listener(connected));
        FirebaseConnector tablet = new FirebaseConnector(context, "join-b", "join-a", listener(connected));
        phone.connect("Phone", false);
        // A repeated connect for the same device must not yield a second session: the count of two
        // below is one session per connector.
        phone.connect("Phone", false);
        tablet.connect("Tablet", false);
        idle();
        assertEquals(2, connected.size());

        List<Protocol.PairState> states = new ArrayList<>();
        for (PairSession session : connected) {
            session.observe(new PairSession.Observer() {
                @Override
                public void onStateChanged(Protocol.PairState state) {
                    states.add(state);
                }

                @Override
                public void onClosed() {
                }

                @Override
                public void onError(String message) {
                }
            });
        }
        idle();
        // Each observer gets exactly one state per session, and the two states are equal, so both
        // connectors see the same pair state.
        assertEquals(2, states.size());
        assertEquals(states.get(0), states.get(1));
        List<Protocol.DeviceState> devices = states.get(0).devices();
        assertEquals(2, devices.size());
        // The expected order puts join-a, the first to connect, before join-b.
        assertEquals("join-a", devices.get(0).id());
        assertEquals("Phone", devices.get(0).name());
        assertEquals("join-b", devices.get(1).id());
        assertEquals("Tablet", devices.get(1).name());
        // The device name is also written to the database under devices/<id>.
        assertEquals("Phone", ((Map<?, ?>) read("devices/join-a")).get("name"));
    }

    @Test
    public void presenceOnlineOnceLeaveAndNewerPresence() throws InterruptedException {
        List<String> online = new ArrayList<>();
        // Registered before any publish, so it sees seen-x come online; seen-y never publishes.
        FirebaseDevicePresence.observe(context, List.of("seen-x", "seen-y"), online::add);
        idle();
        Subscription first = FirebaseDevicePresence.publish(context, "seen-x", "X");
        idle();
        // The short sleep keeps the two publishes apart in time, so the second one counts as the
        // newer presence.
        Thread.sleep(2);
        Subscription second = FirebaseDevicePresence.publish(context, "seen-x", "X");
        idle();
        // Two publishes of the same id still report it online once.
        assertEquals(List.of("seen-x"), online);
        List<String> alreadyOnline = new ArrayList<>();
        // An observer added after the device is online still hears about it.
        FirebaseDevicePresence.observe(context, List.of("seen-x"), alreadyOnline::add);
        idle();
        assertEquals(List.of("seen-x"), alreadyOnline);

        List<Boolean> changes = new ArrayList<>();
        FirebaseDevicePresence.observeDevice(context, "seen-x", changes::add);
        FirebaseDevicePresence.observeDevice(context, "seen-y", changes::add);
        idle();
        // seen-x reports true, and seen-y, which has no entry, reports nothing.
        assertEquals(List.of(true), changes);

        // Snapshot of the newer entry: cancelling the older subscription must leave it unchanged
        // and fire no change.
        Object newer = read("devices/seen-x");
        first.cancel();
        idle();
        assertEquals(newer, read("devices/seen-x"));
        assertEquals(List.of(true), changes);

        // Cancelling the newer subscription removes the entry, so observeDevice gets false while
        // the online list gains nothing.
        second.cancel();
        idle();
        assertNull(read("devices/seen-x"));
        assertEquals(List.of(true, false), changes);
        assertEquals(List.of("seen-x"), online);
    }

    @Test
    public void transferReachesPeerIntactAndOldVersionIsDropped() {
        List<FirebaseAnnotationTransfers.Transfer> received = new ArrayList<>();
        FirebaseAnnotationTransfers.observe(context, "copy-b", received::add);
        // Page 3 holds bytes that include 0 and -1, and pages are listed out of index order, so
        // the check covers raw binary data and kept order.
        Protocol.AnnotationInfo info = new Protocol.AnnotationInfo(true, 1234L, "abc", 7L);
        AnnotationBundle bundle = new AnnotationBundle(info, List.of(
                new AnnotationBundle.PageData(3, new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, -1}),
                new AnnotationBundle.PageData(0, new byte[] {1})));
        List<String> results = new ArrayList<>();
        FirebaseAnnotationTransfers.publish(context, "copy-b", "copy-a", "doc.pdf", bundle,
                new FirebaseAnnotationTransfers.PublishCallback() {
                    @Override
                    public void onSuccess() {
                        results.add("ok");
                    }

                    @Override
                    public void onError(String message) {
                        results.add(message);
                    }
                });
        // After one idle, publish has reported success once and the observer has received exactly
        // one transfer.
        idle();
        assertEquals(List.of("ok"), results);
        assertEquals(1, received.size());
        FirebaseAnnotationTransfers.Transfer transfer = received.get(0);
        assertEquals("copy-a", transfer.sourceDeviceId());
        assertEquals("doc.pdf", transfer.requestedFileName());
        assertEquals(info, transfer.bundle().annotationInfo());
        assertEquals(2, transfer.bundle().pages().size());
        // Compared page by page, since byte arrays need assertArrayEquals rather than equals.
        for (int i = 0; i < 2; i++) {
            assertEquals(bundle.pages().get(i).pageIndex(), transfer.bundle().pages().get(i).pageIndex());
            assertArrayEquals(bundle.pages().get(i).pngBytes(), transfer.bundle().pages().get(i).pngBytes());
        }
        // The receiver's transfer node is emptied once the transfer has been delivered.
        assertNull(read("annotationTransfers/copy-b"));

        // A version 1 transfer written straight to the database is not delivered, yet it is still
        // removed.
        FirebaseDatabase.getInstance().getReference("annotationTransfers/copy-b/copy-a")
                .setValue(Map.of("protocolVersion", 1, "requestedFileName", "doc.pdf"), null);
        idle();
        assertEquals(1, received.size());
        assertNull(read("annotationTransfers/copy-b"));
    }

    /**
     * Collects every session; any disconnect or error fails the test by throwing.
     */
    private static FirebaseConnector.Listener listener(List<PairSession> connected) {
        return new FirebaseConnector.Listener() {
            @Override
            public void onConnected(PairSession connection) {
                connected.add(connection);
            }

            @Override
            public void onDisconnected() {
                throw new AssertionError("disconnected");
            }

            @Override
            public void onError(FirebaseConnector.ErrorType type, String message) {
                throw new AssertionError(message);
            }
        };
    }

    /**
     * Attaches a value listener, pumps the looper so its first snapshot arrives, then detaches. It
     * returns null when the path holds nothing. The one-element array carries the value out of the
     * anonymous listener.
     */
    private static Object read(String path) {
        Object[] value = new Object[1];
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference(path);
        reference.addValueEventListener(listener);
        idle();
        reference.removeEventListener(listener);
        return value[0];
    }

    /**
     * Runs the queued main-looper tasks, which is where database callbacks arrive in these tests.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
