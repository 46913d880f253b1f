/*
 * Sends and receives pairing requests through the Firebase node "pairingRequests". publish stores
 * a record at pairingRequests/<target>/<sender>. observe listens under the local device's id,
 * deletes each record it sees, and passes records with the current protocol version to the
 * observer. Each record holds the protocol version, a creation time and a request type. A newer
 * publish from the same sender overwrites the older record and arrives as a change. Both entry
 * points do nothing on the database unless FirebaseConnector.ensureInitialized succeeds.
 */
package top.caravan.core.firebase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

import top.caravan.core.Protocol;
import top.caravan.core.Subscription;

public final class FirebasePairingRequests {
    private static final String PAIRING_REQUESTS_PATH = "pairingRequests";

    private FirebasePairingRequests() {
    }

    public static void publish(
            @NonNull Context context,
            @NonNull String targetDeviceId,
            @NonNull String senderDeviceId,
            @NonNull RequestType type,
            @Nullable PublishCallback callback) {
        // If the database is not configured, nothing is written and only a non-null callback
        // learns of it.
        if (!FirebaseConnector.ensureInitialized(context)) {
            if (callback != null) {
                callback.onError("Firebase is not configured");
            }
            return;
        }

        // Keying by sender under the target leaves at most one pending request per sender and
        // target. Publishing again replaces it.
        FirebaseDatabase.getInstance()
                .getReference(PAIRING_REQUESTS_PATH)
                .child(targetDeviceId)
                .child(senderDeviceId)
                .setValue(createRequestValue(type), (error, ref) -> {
                    if (callback == null) {
                        return;
                    }
                    if (error != null) {
                        callback.onError(error.getMessage());
                        return;
                    }
                    callback.onSuccess();
                });
    }

    @NonNull
    public static Subscription observe(
            @NonNull Context context,
            @NonNull String localDeviceId,
            @NonNull Observer observer) {
        if (!FirebaseConnector.ensureInitialized(context)) {
            // Returns a subscription that does nothing, so callers can cancel without a null
            // check. The observer is never called in this case.
            return () -> {
            };
        }

        Observation observation = new Observation(localDeviceId, observer);
        observation.start();
        return observation::cancel;
    }

    @NonNull
    private static Map<String, Object> createRequestValue(@NonNull RequestType type) {
        Map<String, Object> value = new HashMap<>();
        // Lets the receiver discard requests whose version differs from its own.
        value.put("protocolVersion", Protocol.CURRENT_VERSION);
        value.put("createdAt", System.currentTimeMillis());
        value.put("type", type.name());
        return value;
    }

    @NonNull
    private static RequestType readRequestType(@Nullable Object value) {
        // A missing, non-string or unknown type falls back to PAIR instead of failing.
        if (!(value instanceof String)) {
            return RequestType.PAIR;
        }

        try {
            return RequestType.valueOf((String) value);
        } catch (IllegalArgumentException e) {
            return RequestType.PAIR;
        }
    }

    public enum RequestType {
        PAIR,
        AUTO_PAIR,
        AUTO_CONFIRM,
        UNPAIR
    }

    public record Request(@NonNull String sourceDeviceId, @NonNull RequestType type) {
    }

    public interface PublishCallback {
        void onSuccess();

        void onError(@NonNull String message);
    }

    public interface Observer {
        void onPairingRequested(@NonNull Request request);
    }

    private static final class Observation {
        private final String localDeviceId;
        private final Observer observer;
        /**
         * Set by start and read by cancel. Both stay null if cancel runs before start.
         */
        private DatabaseReference reference;
        private ChildEventListener listener;
        /**
         * Checked in start and in handle, so events delivered after cancel are ignored.
         */
        private boolean cancelled;

        private Observation(@NonNull String localDeviceId, @NonNull Observer observer) {
            this.localDeviceId = localDeviceId;
            this.observer = observer;
        }

        private void start() {
            if (cancelled) {
                return;
            }

            reference = FirebaseDatabase.getInstance()
                    .getReference(PAIRING_REQUESTS_PATH)
                    .child(localDeviceId);
            listener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                    handle(snapshot);
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
                    // A repeated publish from the same sender overwrites an existing child and
                    // arrives here rather than in onChildAdded. It is handled the same way.
                    handle(snapshot);
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }

                private void handle(@NonNull DataSnapshot snapshot) {
                    if (cancelled) {
                        return;
                    }

                    Object value = snapshot.getValue();
                    // Values that are not maps return before the removal below, so they remain in
                    // the database.
                    if (!(value instanceof Map<?, ?>)) {
                        return;
                    }

                    Map<?, ?> rawValue = (Map<?, ?>) value;
                    Object protocolVersion = rawValue.get("protocolVersion");
                    // The request is consumed even when its protocol version is not supported.
                    snapshot.getRef().removeValue();

                    // Any version other than Protocol.CURRENT_VERSION, or a missing version, stops
                    // here after the record has already been removed.
                    if (!(protocolVersion instanceof Number) || ((Number) protocolVersion).intValue() != Protocol.CURRENT_VERSION) {
                        return;
                    }

                    // The sender's id comes from the child key, not from the stored value.
                    String senderDeviceId = snapshot.getKey();
                    if (senderDeviceId == null || senderDeviceId.isEmpty()) {
                        return;
                    }

                    observer.onPairingRequested(
                            new Request(
                                    senderDeviceId,
                                    readRequestType(rawValue.get("type"))));
                }
            };
            reference.addChildEventListener(listener);
        }

        private void cancel() {
            // The flag is set before the listener is detached, so an event already in flight is
            // dropped by handle.
            cancelled = true;
            if (reference != null && listener != null) {
                reference.removeEventListener(listener);
            }
        }
    }
}
