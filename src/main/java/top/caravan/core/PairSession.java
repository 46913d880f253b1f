/*
 * Operations a device can perform on the shared pair state, and the callbacks that report it;
 * LocalPairSession applies them in memory, and the Firebase connector hands over a remote
 * implementation.
 */
package top.caravan.core;

public interface PairSession {

    String getLocalDeviceId();

    Subscription observe(Observer observer);

    void joinPair(String localDeviceName, OperationCallback callback);

    void leavePair(OperationCallback callback);

    void requestOpenFile(String filename, Protocol.AnnotationInfo annotationInfo);

    void reportRequestedFileState(Protocol.RequestedFileState requestedFileState, Protocol.AnnotationInfo annotationInfo);

    void startViewing();

    void closeViewing();

    void swapDevices();

    void setPagingMode(Protocol.PagingMode pagingMode);

    void setViewerControlsVisible(boolean visible);

    void setAnchorPage(int anchorPage);

    interface Observer {

        void onStateChanged(Protocol.PairState state);

        void onClosed();

        void onError(String message);
    }

    /**
     * Only joinPair and leavePair take this callback; the other operations report nothing back.
     */
    interface OperationCallback {

        void onSuccess();

        void onError(String message);
    }
}
