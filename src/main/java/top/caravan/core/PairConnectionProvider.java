/*
 * Keeps one long-lived session per peer device, shared by every screen that shows that pair. Each
 * Session starts on an in-memory LocalPairSession. Unless the peer is this device, it asks a
 * Firebase connector to link up, then exposes the remote PairSession and copies its state into the
 * local one. Screens call connect and disconnect in pairs, and the last disconnect is deferred on
 * the main thread so a quick screen change keeps the link. Presence and connector callbacks drive
 * reconnects and fallbacks, while a separate stream reports connection status and messages to the
 * UI.
 */
package top.caravan.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.caravan.R;
import top.caravan.core.firebase.FirebaseConnector;
import top.caravan.core.firebase.FirebaseDevicePresence;

public final class PairConnectionProvider {

    private static final long DISCONNECT_DELAY_MS = 1000L;
    /**
     * Keyed by peer id only and guarded by the class lock of get; sessions are never removed from
     * this map.
     */
    private static final Map<String, Session> SESSIONS = new HashMap<>();

    private PairConnectionProvider() {
    }

    /**
     * A second call for the same peer returns the existing session even if localDeviceId differs;
     * only the application context is kept, not the caller's.
     */
    public static synchronized Session get(Context context, String peerDeviceId, String localDeviceId) {
        Session session = SESSIONS.get(peerDeviceId);
        if (session == null) {
            session = new Session(context.getApplicationContext(), peerDeviceId, localDeviceId);
            SESSIONS.put(peerDeviceId, session);
        }
        return session;
    }

    public interface RemoteStateObserver {

        void onStateChanged(PairRemoteState state);
    }

    public static final class Session {

        private final Context appContext;
        /**
         * True when the peer id equals the local id; such a session stays local and never calls
         * connect on the connector.
         */
        private final boolean selfPair;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final LocalPairSession localSession;
        private final FirebaseConnector firebaseConnector;
        private final String peerDeviceId;

        private final List<RemoteStateObserver> remoteStateObservers = new ArrayList<>();

        private PairSession connection;
        private PairRemoteState remoteState = new PairRemoteState(false, null);
        /**
         * Counts connect calls not yet balanced by disconnect; the link is torn down only after
         * the count reaches zero and stays there for the delay.
         */
        private int activeScreenCount;
        private String deviceName;
        private Subscription remoteConnectionSubscription;
        private Subscription peerPresenceSubscription;

        private final Runnable pendingDisconnect = this::performDisconnect;

        Session(Context context, String peerDeviceId, String localDeviceId) {
            appContext = context;
            selfPair = peerDeviceId.equals(localDeviceId);
            this.peerDeviceId = peerDeviceId;
            localSession = new LocalPairSession(localDeviceId);
            connection = localSession;
            firebaseConnector = new FirebaseConnector(context, localDeviceId, peerDeviceId, new FirebaseConnector.Listener() {
                @Override
                public void onConnected(PairSession connection) {
                    // The remote session becomes current before mirroring starts, so callers of
                    // getConnection send operations to the peer while its state flows into
                    // localSession.
                    synchronized (Session.this) {
                        Session.this.connection = connection;
                    }
                    mirrorRemoteConnection(connection);
                    observePeerPresence();
                    updateRemoteState(new PairRemoteState(true, null));
                }

                @Override
                public void onDisconnected() {
                    // Presence watching is kept so the peer coming back online can trigger a
                    // reconnect, and a forced reconnect is also tried right away.
                    clearConnection(false);
                    updateRemoteState(new PairRemoteState(false, null));
                    connectRemote(true);
                }

                @Override
                public void onError(FirebaseConnector.ErrorType type, String message) {
                    // Unlike a disconnect, an error also stops presence watching and starts no
                    // retry; other error types clear the connection without updating the remote
                    // state.
                    clearConnection(true);
                    switch (type) {
                        case CONFIGURATION -> updateRemoteState(new PairRemoteState(false, context.getString(R.string.firebase_not_configured)));
                        case CONNECTION -> updateRemoteState(new PairRemoteState(false, getConnectionErrorMessage(message)));
                        default -> {
                        }
                    }
                }
            });
        }

        public synchronized PairSession getConnection() {
            return connection;
        }

        public Subscription observeRemoteState(RemoteStateObserver observer) {
            PairRemoteState snapshot;
            synchronized (this) {
                remoteStateObservers.add(observer);
                snapshot = remoteState;
            }
            observer.onStateChanged(snapshot);
            return () -> {
                synchronized (this) {
                    remoteStateObservers.remove(observer);
                }
            };
        }

        /**
         * Cancels any pending teardown, counts the screen and joins the local pair at once, so the
         * UI has a state before the remote link is up.
         */
        public void connect(String localDeviceName) {
            rememberDeviceName(localDeviceName);
            synchronized (this) {
                handler.removeCallbacks(pendingDisconnect);
                activeScreenCount++;
            }
            localSession.joinPair(localDeviceName, null);
            if (selfPair) return;
            synchronized (this) {
                // Once connected there is nothing more to do; otherwise a non-forced connect is
                // requested, which returns early if no device name was ever remembered.
                if (remoteState.connected()) return;
            }
            connectRemote(false);
        }

        public void disconnect() {
            synchronized (this) {
                // The count never drops below zero, so an extra disconnect just reschedules the
                // delayed teardown.
                if (activeScreenCount > 0) {
                    activeScreenCount--;
                }
                if (activeScreenCount > 0) {
                    return;
                }
            }
            handler.removeCallbacks(pendingDisconnect);
            // Example: a screen closes at t=0 and another connects at t=400 ms; connect removes
            // the callback, so the 1000 ms teardown never runs.
            handler.postDelayed(pendingDisconnect, DISCONNECT_DELAY_MS);
        }

        public void reconnect() {
            if (selfPair) return;
            connectRemote(true);
        }

        public void showError(String message) {
            clearConnection(true);
            updateRemoteState(new PairRemoteState(false, getConnectionErrorMessage(message)));
        }

        private synchronized void rememberDeviceName(String localDeviceName) {
            if (localDeviceName == null || localDeviceName.isEmpty()) return;
            deviceName = localDeviceName;
        }

        private void connectRemote(boolean forceReconnect) {
            if (selfPair) return;
            String localDeviceName;
            synchronized (this) {
                localDeviceName = deviceName;
            }
            // The connector needs a device name, so without one no remote connect is attempted.
            if (localDeviceName == null || localDeviceName.isEmpty()) return;
            firebaseConnector.connect(localDeviceName, forceReconnect);
        }

        /**
         * Cancels state mirroring and, when asked, presence watching, then resets localSession so
         * stale remote state does not linger.
         */
        private void clearConnection(boolean clearRemotePresenceObservation) {
            synchronized (this) {
                connection = localSession;
            }
            if (remoteConnectionSubscription != null) {
                remoteConnectionSubscription.cancel();
                remoteConnectionSubscription = null;
            }
            if (clearRemotePresenceObservation && peerPresenceSubscription != null) {
                peerPresenceSubscription.cancel();
                peerPresenceSubscription = null;
            }
            restoreLocalState();
        }

        private void mirrorRemoteConnection(PairSession session) {
            if (remoteConnectionSubscription != null) {
                remoteConnectionSubscription.cancel();
            }
            remoteConnectionSubscription = session.observe(new PairSession.Observer() {
                @Override
                public void onStateChanged(Protocol.PairState state) {
                    // Each remote state replaces the local one as a whole; LocalPairSession drops
                    // it when equal, so repeats cause no notifications.
                    localSession.replaceState(state);
                }

                @Override
                public void onClosed() {
                }

                @Override
                public void onError(String errorMessage) {
                }
            });
        }

        /**
         * Unlike LocalPairSession, this notifies observers even when the new value equals the old
         * one.
         */
        private void updateRemoteState(PairRemoteState state) {
            List<RemoteStateObserver> snapshot;
            synchronized (this) {
                remoteState = state;
                snapshot = new ArrayList<>(remoteStateObservers);
            }
            for (RemoteStateObserver observer : snapshot) {
                observer.onStateChanged(state);
            }
        }

        /**
         * Rebuilds a state that only this device has joined, with a fresh timestamp, or the empty
         * state when no name was ever given.
         */
        private void restoreLocalState() {
            String localDeviceName;
            synchronized (this) {
                localDeviceName = deviceName;
            }
            if (localDeviceName != null && !localDeviceName.isEmpty()) {
                localSession.replaceState(
                        ProtocolLogic.joinPair(
                                ProtocolLogic.emptyPairState(),
                                localSession.getLocalDeviceId(),
                                localDeviceName,
                                System.currentTimeMillis()
                        )
                );
                return;
            }
            localSession.replaceState(ProtocolLogic.emptyPairState());
        }

        private void observePeerPresence() {
            // Only one presence watch at a time; clearConnection(true) clears it, and the next
            // successful connect may start it again.
            if (selfPair || peerPresenceSubscription != null) return;
            peerPresenceSubscription = FirebaseDevicePresence.observeDevice(
                    appContext,
                    peerDeviceId,
                    this::handlePeerPresenceChanged
            );
        }

        private void handlePeerPresenceChanged(boolean online) {
            // A peer coming online forces a reconnect unless the link is already up; going offline
            // leaves the pair, falls back to local state and shows the no-internet message.
            if (online) {
                synchronized (this) {
                    if (remoteState.connected()) return;
                }
                connectRemote(true);
                return;
            }
            leaveCurrentConnection();
            clearConnection(false);
            updateRemoteState(
                    new PairRemoteState(false, appContext.getString(R.string.pair_connection_no_internet_message))
            );
        }

        /**
         * Runs after the delay; a connect in between raised the count and turns this into a no-op.
         */
        private void performDisconnect() {
            synchronized (this) {
                if (activeScreenCount > 0) return;
            }
            // Leaves through the current connection first, while the remote session is still the
            // one in use, before the connector disconnects and everything resets.
            leaveCurrentConnection();
            firebaseConnector.disconnect();
            clearConnection(true);
            updateRemoteState(new PairRemoteState(false, null));
        }

        private void leaveCurrentConnection() {
            PairSession current;
            synchronized (this) {
                current = connection;
            }
            current.leavePair(new PairSession.OperationCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(String messageText) {
                }
            });
        }

        /**
         * Offline-looking details get the no-internet text, blank ones the generic text, and
         * anything else the generic text with the detail inserted.
         */
        private String getConnectionErrorMessage(String detail) {
            if (isLikelyOfflineError(detail)) {
                return appContext.getString(R.string.pair_connection_no_internet_message);
            }
            if (detail == null || detail.isEmpty()) {
                return appContext.getString(R.string.pair_connection_message);
            }
            return appContext.getString(R.string.pair_connection_message_with_details, detail);
        }

        /**
         * Plain substring checks, so a detail such as "Unknown host" or "Socket closed" counts as
         * offline.
         */
        private boolean isLikelyOfflineError(String detail) {
            if (detail == null || detail.isEmpty()) return false;
            String normalized = detail.toLowerCase();
            return normalized.contains("offline")
                    || normalized.contains("network")
                    || normalized.contains("internet")
                    || normalized.contains("timeout")
                    || normalized.contains("timed out")
                    || normalized.contains("unreachable")
                    || normalized.contains("unavailable")
                    || normalized.contains("host")
                    || normalized.contains("socket");
        }
    }
}
