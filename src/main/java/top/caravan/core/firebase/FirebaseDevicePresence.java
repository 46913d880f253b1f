/*
 * Publishes the local device as present in the realtime database and watches whether other devices
 * are present. publish writes a name and timestamp map to the device's node and, once that write
 * succeeds, asks the server to delete the node when this client's connection drops; cancelling its
 * Subscription deletes the node through a transaction that first checks the node still holds the
 * same map. observeDevice turns each snapshot of a node into an online flag and passes on changes,
 * and observe runs one observeDevice per id and reports only devices coming online. Every entry
 * point hands back a do-nothing Subscription when ensureInitialized reports false.
 */
package top.caravan.core.firebase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.caravan.core.Subscription;

/**
 * Presence of a device is the node devices/<deviceId>; the device is online while the node exists.
 */
public final class FirebaseDevicePresence {
    private static final String DEVICES_PATH = "devices";

    private FirebaseDevicePresence() {
    }

    /**
     * These keys and values are what Publication.cancel compares against the node's current
     * content with equals, so a node written from this map with the same name and time matches it.
     */
    @NonNull
    public static Map<String, Object> createValue(@NonNull String deviceName, long updatedAt) {
        Map<String, Object> value = new HashMap<>();
        value.put("name", deviceName);
        value.put("updatedAt", updatedAt);
        return value;
    }

    @NonNull
    public static Subscription publish(
            @NonNull Context context,
            @NonNull String deviceId,
            @NonNull String deviceName) {
        if (!FirebaseConnector.ensureInitialized(context)) {
            return () -> {
            };
        }

        // The timestamp is taken once here, so the map that start writes and the one that cancel
        // compares are the same object.
        Publication publication = new Publication(
                deviceRef(deviceId),
                createValue(deviceName, System.currentTimeMillis()));
        publication.start();
        return publication::cancel;
    }

    @NonNull
    public static Subscription observe(
            @NonNull Context context,
            @NonNull List<String> deviceIds,
            @NonNull OnlineObserver observer) {
        if (!FirebaseConnector.ensureInitialized(context)) {
            return () -> {
            };
        }

        // One subscription per id; the returned Subscription cancels them all in list order, and
        // an empty list gives one that cancels nothing.
        List<Subscription> subscriptions = new ArrayList<>();
        for (String deviceId : deviceIds) {
            // Going offline is not reported here.
            subscriptions.add(observeDevice(context, deviceId, online -> {
                if (online) {
                    observer.onDeviceOnline(deviceId);
                }
            }));
        }
        return () -> {
            for (Subscription subscription : subscriptions) {
                subscription.cancel();
            }
        };
    }

    @NonNull
    public static Subscription observeDevice(
            @NonNull Context context,
            @NonNull String deviceId,
            @NonNull PresenceObserver observer) {
        if (!FirebaseConnector.ensureInitialized(context)) {
            return () -> {
            };
        }

        Observation observation = new Observation(deviceRef(deviceId), observer);
        observation.start();
        return observation::cancel;
    }

    @NonNull
    private static DatabaseReference deviceRef(@NonNull String deviceId) {
        // All presence nodes sit under devices/, keyed by device id.
        return FirebaseDatabase.getInstance().getReference(DEVICES_PATH).child(deviceId);
    }

    public interface OnlineObserver {
        void onDeviceOnline(@NonNull String deviceId);
    }

    public interface PresenceObserver {
        void onPresenceChanged(boolean online);
    }

    /**
     * Pairs one presence write with its later removal; cancelled keeps the two from crossing.
     */
    private static final class Publication {
        private final DatabaseReference reference;
        private final Map<String, Object> value;
        private boolean cancelled;

        private Publication(@NonNull DatabaseReference reference, @NonNull Map<String, Object> value) {
            this.reference = reference;
            this.value = value;
        }

        private void start() {
            // onDisconnect is armed only after the write succeeds and only if cancel has not run
            // meanwhile, so a publication cancelled before the write completed leaves no
            // server-side delete pending.
            reference.setValue(value, (error, ref) -> {
                if (error == null && !cancelled) {
                    ref.onDisconnect().removeValue();
                }
            });
        }

        private void cancel() {
            // Repeated cancel calls run the transaction only once.
            if (cancelled) {
                return;
            }
            cancelled = true;
            // The next screen may already have written its own presence at this node; the node is
            // removed only while it still holds this publication's value.
            reference.runTransaction(new Transaction.Handler() {
                @NonNull
                @Override
                public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                    // doTransaction may run more than once, first on the locally cached value; on
                    // a mismatch, including a node already gone (null), it aborts and nothing is
                    // written.
                    if (!value.equals(currentData.getValue())) {
                        return Transaction.abort();
                    }
                    // Setting null deletes the node.
                    currentData.setValue(null);
                    return Transaction.success(currentData);
                }

                // The transaction's outcome is not reported to anyone.
                @Override
                public void onComplete(
                        @Nullable DatabaseError error,
                        boolean committed,
                        @Nullable DataSnapshot currentData) {
                }
            });
        }
    }

    private static final class Observation {
        private final DatabaseReference reference;
        private final PresenceObserver observer;
        private ValueEventListener listener;
        /**
         * null until the first snapshot arrives, so the first read can be told apart from later
         * ones.
         */
        private Boolean online;
        private boolean cancelled;

        private Observation(@NonNull DatabaseReference reference, @NonNull PresenceObserver observer) {
            this.reference = reference;
            this.observer = observer;
        }

        private void start() {
            listener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (cancelled) {
                        return;
                    }
                    // A node with any value counts as online; a removed node reads as null.
                    boolean now = snapshot.getValue() != null;
                    // The first read is reported only when online: reporting a first "offline"
                    // makes two devices that start at different times leave each other in turn.
                    boolean changed = online == null ? now : online != now;
                    // For example, with online null and a first snapshot of null, changed is false
                    // and nothing is reported; a later non-null snapshot gives changed true and
                    // one onPresenceChanged(true).
                    online = now;
                    if (changed) {
                        observer.onPresenceChanged(now);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            };
            reference.addValueEventListener(listener);
        }

        private void cancel() {
            // The flag also stops snapshots already queued before the listener is removed.
            cancelled = true;
            reference.removeEventListener(listener);
        }
    }
}
