package top.caravan.core.firebase;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import top.caravan.core.PairSession;

/**
 * Joins the shared pair state through one FirebasePairSession per connect and reports the result.
 * A connector is also built for self-pair sessions, which never connect.
 */
public final class FirebaseConnector {
    private static final String CONNECTED_PATH = ".info/connected";

    private final Context context;
    private final String localDeviceId;
    private final String remoteDeviceId;
    private final Listener listener;
    /**
     * Bumped by each connect that goes ahead and by disconnect, so answers to an older connect are
     * dropped.
     */
    private int attempt;
    private boolean joining;
    private DatabaseReference connectedRef;
    private ValueEventListener connectedListener;

    public FirebaseConnector(
            @NonNull Context context,
            @NonNull String localDeviceId,
            @NonNull String remoteDeviceId,
            @NonNull Listener listener) {
        this.context = context;
        this.localDeviceId = localDeviceId;
        this.remoteDeviceId = remoteDeviceId;
        this.listener = listener;
    }

    public static boolean ensureInitialized(@NonNull Context context) {
        // The database needs no configuration here, so it can always be used.
        return true;
    }

    public void connect(@NonNull String localDeviceName, boolean forceReconnect) {
        if (!ensureInitialized(context)) {
            listener.onError(ErrorType.CONFIGURATION, "Firebase is not configured");
            return;
        }

        int current;
        synchronized (this) {
            // Only a join in flight blocks a plain connect: the Session can drop a connection
            // without telling the connector.
            if (joining && !forceReconnect) {
                return;
            }
            stopWatching();
            current = ++attempt;
            joining = true;
        }

        FirebasePairSession session =
                new FirebasePairSession(FirebaseDatabase.getInstance(), localDeviceId, remoteDeviceId);
        // The first argument of joinPair is the name the local device is stored under.
        session.joinPair(localDeviceName, new PairSession.OperationCallback() {
            @Override
            public void onSuccess() {
                synchronized (FirebaseConnector.this) {
                    if (current != attempt) {
                        return;
                    }
                    joining = false;
                    watchConnection(current);
                }
                listener.onConnected(session);
            }

            @Override
            public void onError(@NonNull String message) {
                synchronized (FirebaseConnector.this) {
                    if (current != attempt) {
                        return;
                    }
                    joining = false;
                }
                listener.onError(ErrorType.CONNECTION, message);
            }
        });
    }

    /**
     * Calls no listener method: the Session leaves and resets its own state, and onDisconnected
     * would make it reconnect at once.
     */
    public synchronized void disconnect() {
        attempt++;
        joining = false;
        stopWatching();
    }

    private void watchConnection(int current) {
        connectedRef = FirebaseDatabase.getInstance().getReference(CONNECTED_PATH);
        connectedListener = new ValueEventListener() {
            private boolean wasConnected;

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                synchronized (FirebaseConnector.this) {
                    if (current != attempt) {
                        return;
                    }
                }
                if (Boolean.TRUE.equals(snapshot.getValue())) {
                    wasConnected = true;
                    return;
                }
                // Only a drop after having been connected is reported.
                if (wasConnected) {
                    wasConnected = false;
                    listener.onDisconnected();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        connectedRef.addValueEventListener(connectedListener);
    }

    private void stopWatching() {
        if (connectedRef != null && connectedListener != null) {
            connectedRef.removeEventListener(connectedListener);
        }
        connectedRef = null;
        connectedListener = null;
    }

    public enum ErrorType {
        CONFIGURATION,
        CONNECTION
    }

    public interface Listener {
        void onConnected(@NonNull PairSession connection);

        void onDisconnected();

        void onError(@NonNull ErrorType type, @NonNull String message);
    }
}
