/*
 * Holds one device's pair state in memory and applies each operation as a pure ProtocolLogic
 * transition, stamped with the local device id and the current time. Every change goes through
 * updateState or replaceState. Each one swaps the state under the instance lock, bumps a version
 * and copies the observer list, then notifies outside that lock. A result equal to the current
 * state is dropped, so observers hear only of real differences. replaceState lets a caller push in
 * a state built elsewhere as a whole.
 */
package top.caravan.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class LocalPairSession implements PairSession {

    private final String localDeviceId;
    private final ArrayList<Observer> observers = new ArrayList<>();
    // Notifications run one at a time under this lock; a change older than one already notified
    // is not sent, so observers never end on a stale state when two threads change it at once.
    private final Object notificationLock = new Object();
    /**
     * Bumped under the instance lock for each accepted change; notifiedVersion is the highest
     * version already delivered, and it is read and written only under notificationLock.
     */
    private long stateVersion;
    private long notifiedVersion;

    private Protocol.PairState state = ProtocolLogic.emptyPairState();

    public LocalPairSession(String localDeviceId) {
        this.localDeviceId = localDeviceId;
    }

    @Override
    public String getLocalDeviceId() {
        return localDeviceId;
    }

    @Override
    public Subscription observe(Observer observer) {
        // The new observer gets the current state at once, called outside the lock so it may call
        // back into this session.
        Protocol.PairState snapshot;
        synchronized (this) {
            observers.add(observer);
            snapshot = state;
        }
        observer.onStateChanged(snapshot);
        // Cancelling removes the observer, but a notification that already copied the list may
        // still reach it once.
        return () -> {
            synchronized (this) {
                observers.remove(observer);
            }
        };
    }

    @Override
    public void joinPair(String localDeviceName, OperationCallback callback) {
        // The callback reports success even when the join left the state unchanged and nothing was
        // notified.
        updateState(current -> ProtocolLogic.joinPair(current, localDeviceId, localDeviceName, System.currentTimeMillis()));
        if (callback != null) callback.onSuccess();
    }

    @Override
    public void leavePair(OperationCallback callback) {
        updateState(current -> ProtocolLogic.leavePair(current, localDeviceId, System.currentTimeMillis()));
        if (callback != null) callback.onSuccess();
    }

    @Override
    public void requestOpenFile(String filename, Protocol.AnnotationInfo annotationInfo) {
        updateState(current -> ProtocolLogic.requestOpenFile(current, localDeviceId, filename, annotationInfo, System.currentTimeMillis()));
    }

    @Override
    public void reportRequestedFileState(Protocol.RequestedFileState requestedFileState, Protocol.AnnotationInfo annotationInfo) {
        updateState(current -> ProtocolLogic.reportRequestedFileState(
                current,
                localDeviceId,
                requestedFileState,
                annotationInfo,
                System.currentTimeMillis()
        ));
    }

    @Override
    public void startViewing() {
        updateState(current -> ProtocolLogic.startViewing(current, localDeviceId, System.currentTimeMillis()));
    }

    @Override
    public void closeViewing() {
        updateState(current -> ProtocolLogic.closeViewing(current, localDeviceId, System.currentTimeMillis()));
    }

    @Override
    public void swapDevices() {
        updateState(current -> ProtocolLogic.swapDevices(current, localDeviceId, System.currentTimeMillis()));
    }

    @Override
    public void setPagingMode(Protocol.PagingMode pagingMode) {
        updateState(current -> ProtocolLogic.setPagingMode(current, localDeviceId, pagingMode, System.currentTimeMillis()));
    }

    @Override
    public void setViewerControlsVisible(boolean visible) {
        updateState(current -> ProtocolLogic.setViewerControlsVisible(current, localDeviceId, visible, System.currentTimeMillis()));
    }

    @Override
    public void setAnchorPage(int anchorPage) {
        updateState(current -> ProtocolLogic.setAnchorPage(current, localDeviceId, anchorPage, System.currentTimeMillis()));
    }

    /**
     * Adopts a state built elsewhere, such as one mirrored from a remote session, without running
     * any transition.
     */
    public void replaceState(Protocol.PairState newState) {
        List<Observer> snapshot;
        long version;
        synchronized (this) {
            if (state.equals(newState)) return;
            state = newState;
            version = ++stateVersion;
            snapshot = new ArrayList<>(observers);
        }
        notifyObservers(version, newState, snapshot);
    }

    private void updateState(UnaryOperator<Protocol.PairState> updater) {
        Protocol.PairState newState;
        List<Observer> snapshot;
        long version;
        synchronized (this) {
            // The updater runs under the lock, so two concurrent operations each build on the
            // other's result rather than on the same old state.
            newState = updater.apply(state);
            if (state.equals(newState)) return;
            state = newState;
            version = ++stateVersion;
            snapshot = new ArrayList<>(observers);
        }
        notifyObservers(version, newState, snapshot);
    }

    private void notifyObservers(long version, Protocol.PairState newState, List<Observer> snapshot) {
        synchronized (notificationLock) {
            // Example: two threads take versions 5 and 6; if 6 is notified first, notifiedVersion
            // becomes 6 and the late call for 5 returns without telling anyone.
            if (version < notifiedVersion) return;
            notifiedVersion = version;
            for (Observer observer : snapshot) {
                observer.onStateChanged(newState);
            }
        }
    }
}
