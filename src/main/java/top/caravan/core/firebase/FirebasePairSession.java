/*
 * Keeps the shared state of a two-device pairing in one Firebase Realtime Database node and keeps
 * a separate presence entry for the local device. Each mutating call runs a database transaction
 * that decodes the node into a PairState and passes it to a ProtocolLogic function with the local
 * id and the current time. It then writes the returned state back field by field. Observers
 * receive the same decoded state on every change. joinPair writes presence before changing the
 * pair state, and leavePair changes the pair state before removing presence.
 */
package top.caravan.core.firebase;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import top.caravan.core.PairSession;
import top.caravan.core.Protocol.AnnotationInfo;
import top.caravan.core.Protocol.DeviceState;
import top.caravan.core.Protocol.PagingMode;
import top.caravan.core.Protocol.PairState;
import top.caravan.core.Protocol.RequestedFileState;
import top.caravan.core.Protocol.ViewerState;
import top.caravan.core.ProtocolLogic;
import top.caravan.core.Subscription;

public class FirebasePairSession implements PairSession {
    private static final String PAIRS_PATH = "pairs";
    private static final String DEVICES_PATH = "devices";

    private final FirebaseDatabase database;
    private final String localDeviceId;
    /**
     * Derived once in the constructor from both ids. Either device reaches the same node: ids "b"
     * and "a" give "a_b" from both sides.
     */
    private final String pairKey;

    public FirebasePairSession(
            @NonNull FirebaseDatabase database,
            @NonNull String localDeviceId,
            @NonNull String remoteDeviceId) {
        this.database = database;
        this.localDeviceId = localDeviceId;
        pairKey = buildPairKey(localDeviceId, remoteDeviceId);
    }

    @NonNull
    @Override
    public String getLocalDeviceId() {
        return localDeviceId;
    }

    @NonNull
    @Override
    public Subscription observe(@NonNull Observer observer) {
        // The reference is captured so that the returned Subscription removes the listener from
        // the same location it was added to.
        DatabaseReference pairRef = pairRef();
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing node decodes to the empty pair state. A missing required field makes
                // readPairState throw inside this callback instead of reaching observer.onError.
                observer.onStateChanged(readPairState(snapshot.getValue()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                observer.onError(error.getMessage());
            }
        };
        pairRef.addValueEventListener(listener);
        return () -> pairRef.removeEventListener(listener);
    }

    @Override
    public void joinPair(@NonNull String localDeviceName, @NonNull OperationCallback callback) {
        // Taken once so the presence value and the join transaction carry the same timestamp.
        long now = System.currentTimeMillis();
        presenceRef().setValue(
                FirebaseDevicePresence.createValue(localDeviceName, now),
                (error, ref) -> {
                    // If the presence write fails, the join transaction never runs, so the device
                    // is not added to the pair state.
                    if (error != null) {
                        callback.onError(error.getMessage());
                        return;
                    }
                    // The server-side removal is armed only after presence exists, so the entry
                    // disappears if the connection drops without a leave.
                    ref.onDisconnect().removeValue();
                    runStateTransaction(
                            state -> ProtocolLogic.joinPair(state, localDeviceId, localDeviceName, now),
                            callback);
                });
    }

    @Override
    public void leavePair(@NonNull OperationCallback callback) {
        // Disarms the pending removal before leaving. The callbacks below re-arm it on either
        // failure path.
        presenceRef().onDisconnect().cancel();
        runStateTransaction(
                state -> ProtocolLogic.leavePair(state, localDeviceId, System.currentTimeMillis()),
                new OperationCallback() {
                    @Override
                    public void onSuccess() {
                        // Presence is removed only after the leave transaction reports success. A
                        // failed transaction leaves presence in place, to be removed on disconnect.
                        presenceRef().removeValue((error, ref) -> {
                            if (error != null) {
                                // The explicit removal failed, so removal on disconnect is armed
                                // again before the error is reported.
                                ref.onDisconnect().removeValue();
                                callback.onError(error.getMessage());
                                return;
                            }
                            callback.onSuccess();
                        });
                    }

                    @Override
                    public void onError(@NonNull String message) {
                        // Presence stays, so its on-disconnect removal is armed again.
                        presenceRef().onDisconnect().removeValue();
                        callback.onError(message);
                    }
                });
    }

    @Override
    public void requestOpenFile(@NonNull String fileName, @NonNull AnnotationInfo annotationInfo) {
        // Passes a null callback, so the outcome of this transaction, including any error, is
        // reported to no one. The calls below follow the same pattern.
        runStateTransaction(
                state -> ProtocolLogic.requestOpenFile(
                        state,
                        localDeviceId,
                        fileName,
                        annotationInfo,
                        System.currentTimeMillis()),
                null);
    }

    @Override
    public void reportRequestedFileState(
            @NonNull RequestedFileState state,
            @Nullable AnnotationInfo annotationInfo) {
        runStateTransaction(
                current -> ProtocolLogic.reportRequestedFileState(
                        current,
                        localDeviceId,
                        state,
                        annotationInfo,
                        System.currentTimeMillis()),
                null);
    }

    @Override
    public void startViewing() {
        runStateTransaction(
                state -> ProtocolLogic.startViewing(state, localDeviceId, System.currentTimeMillis()),
                null);
    }

    @Override
    public void closeViewing() {
        runStateTransaction(
                state -> ProtocolLogic.closeViewing(state, localDeviceId, System.currentTimeMillis()),
                null);
    }

    @Override
    public void swapDevices() {
        runStateTransaction(
                state -> ProtocolLogic.swapDevices(state, localDeviceId, System.currentTimeMillis()),
                null);
    }

    @Override
    public void setPagingMode(@NonNull PagingMode pagingMode) {
        runStateTransaction(
                state -> ProtocolLogic.setPagingMode(
                        state,
                        localDeviceId,
                        pagingMode,
                        System.currentTimeMillis()),
                null);
    }

    @Override
    public void setViewerControlsVisible(boolean visible) {
        runStateTransaction(
                state -> ProtocolLogic.setViewerControlsVisible(
                        state,
                        localDeviceId,
                        visible,
                        System.currentTimeMillis()),
                null);
    }

    @Override
    public void setAnchorPage(int anchorPage) {
        runStateTransaction(
                state -> ProtocolLogic.setAnchorPage(
                        state,
                        localDeviceId,
                        anchorPage,
                        System.currentTimeMillis()),
                null);
    }

    @NonNull
    private DatabaseReference pairRef() {
        // Points to "pairs/<pairKey>", the node that holds the shared PairState.
        return database.getReference(PAIRS_PATH).child(pairKey);
    }

    @NonNull
    private DatabaseReference presenceRef() {
        // Points to the top-level "devices/<localDeviceId>" entry, which is separate from the
        // "devices" list stored inside the pair state.
        return database.getReference(DEVICES_PATH).child(localDeviceId);
    }

    private void runStateTransaction(
            @NonNull UnaryOperator<PairState> transformer,
            @Nullable OperationCallback callback) {
        // Firebase may call doTransaction several times, retrying when the server value differs
        // from the local guess. Each retry reruns the transformer and therefore reads the clock
        // again.
        pairRef().runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                // On the first attempt the local value can be null, which decodes to the empty
                // pair state. A retry then brings the server value.
                PairState currentState = readPairState(currentData.getValue());
                PairState nextState = transformer.apply(currentState);
                writePairState(currentData, nextState);
                // Never aborts. Whatever the transformer returns is written.
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(
                    @Nullable DatabaseError error,
                    boolean committed,
                    @Nullable DataSnapshot currentData) {
                if (callback == null) {
                    return;
                }
                // Only the error decides the outcome. The committed flag is not consulted, so any
                // completion without an error is reported as success.
                if (error != null) {
                    callback.onError(error.getMessage());
                    return;
                }
                callback.onSuccess();
            }
        });
    }

    @NonNull
    @SuppressWarnings("unchecked")
    private PairState readPairState(@Nullable Object value) {
        if (value == null) {
            return ProtocolLogic.emptyPairState();
        }

        // protocolVersion and updatedAt must be present. requestedFileName may be absent and then
        // reads as null.
        Map<String, Object> map = (Map<String, Object>) value;
        return new PairState(
                ((Number) require(map, "protocolVersion")).intValue(),
                ((Number) require(map, "updatedAt")).longValue(),
                readDevices(map.get("devices")),
                (String) map.get("requestedFileName"),
                readViewerState(map.get("viewer")));
    }

    private List<DeviceState> readDevices(@Nullable Object value) {
        if (value == null) {
            return Collections.emptyList();
        }

        // Relies on the database returning the stored list as a List. Items that are not maps are
        // skipped rather than failing the whole read.
        List<?> rawList = (List<?>) value;
        List<DeviceState> devices = new ArrayList<>();
        for (Object item : rawList) {
            if (!(item instanceof Map<?, ?>)) {
                continue;
            }
            Map<?, ?> raw = (Map<?, ?>) item;
            // requestedFileState must be a valid enum name. A missing or unknown value makes
            // valueOf throw and aborts decoding.
            devices.add(new DeviceState(
                    (String) raw.get("id"),
                    (String) raw.get("name"),
                    RequestedFileState.valueOf((String) raw.get("requestedFileState")),
                    readAnnotationInfo(raw.get("annotationInfo"))));
        }
        return devices;
    }

    @Nullable
    private AnnotationInfo readAnnotationInfo(@Nullable Object value) {
        // An absent annotationInfo decodes to null. Within it, a missing hasAnnotations reads as
        // false, while the other three fields are required.
        if (!(value instanceof Map<?, ?>)) {
            return null;
        }
        Map<?, ?> raw = (Map<?, ?>) value;
        return new AnnotationInfo(
                Boolean.TRUE.equals(raw.get("hasAnnotations")),
                ((Number) require(raw, "updatedAt")).longValue(),
                (String) require(raw, "contentHash"),
                ((Number) require(raw, "byteSize")).longValue());
    }

    @NonNull
    private ViewerState readViewerState(@Nullable Object value) {
        if (!(value instanceof Map<?, ?>)) {
            // Default used when no viewer node exists: inactive, BLOCK paging, anchor page 0,
            // controls visible.
            return new ViewerState(false, PagingMode.BLOCK, 0, true);
        }

        Map<?, ?> raw = (Map<?, ?>) value;
        return new ViewerState(
                (Boolean) require(raw, "active"),
                PagingMode.valueOf((String) raw.get("pageMode")),
                ((Number) require(raw, "anchorPage")).intValue(),
                (Boolean) require(raw, "controlsVisible"));
    }

    private void writePairState(@NonNull MutableData currentData, @NonNull PairState pairState) {
        // Writes into child nodes, so children not written here are left as they were. Setting a
        // null requestedFileName removes that child.
        currentData.child("protocolVersion").setValue(pairState.protocolVersion());
        currentData.child("updatedAt").setValue(pairState.updatedAt());
        currentData.child("requestedFileName").setValue(pairState.requestedFileName());

        MutableData viewerData = currentData.child("viewer");
        viewerData.child("active").setValue(pairState.viewer().active());
        viewerData.child("pageMode").setValue(pairState.viewer().pagingMode().name());
        viewerData.child("anchorPage").setValue(pairState.viewer().anchorPage());
        viewerData.child("controlsVisible").setValue(pairState.viewer().controlsVisible());

        // The whole device list is replaced on every write, in the list shape that readDevices
        // expects.
        List<Map<String, Object>> devices = new ArrayList<>();
        for (DeviceState device : pairState.devices()) {
            devices.add(createDeviceValue(device));
        }
        currentData.child("devices").setValue(devices);
    }

    // Orders the two ids so both devices derive the same key.
    @NonNull
    private String buildPairKey(@NonNull String firstId, @NonNull String secondId) {
        // Compares the ids as strings. Equal ids fall to the second branch and give "id_id".
        if (firstId.compareTo(secondId) < 0) {
            return firstId + "_" + secondId;
        }
        return secondId + "_" + firstId;
    }

    @NonNull
    private Map<String, Object> createDeviceValue(@NonNull DeviceState deviceState) {
        Map<String, Object> value = new HashMap<>();
        value.put("id", deviceState.id());
        value.put("name", deviceState.name());
        value.put("requestedFileState", deviceState.requestedFileState().name());
        // A null annotationInfo is simply left out. readAnnotationInfo turns the missing entry
        // back into null.
        if (deviceState.annotationInfo() != null) {
            Map<String, Object> annotationValue = new HashMap<>();
            annotationValue.put("hasAnnotations", deviceState.annotationInfo().hasAnnotations());
            annotationValue.put("updatedAt", deviceState.annotationInfo().updatedAt());
            annotationValue.put("contentHash", deviceState.annotationInfo().contentHash());
            annotationValue.put("byteSize", deviceState.annotationInfo().byteSize());
            value.put("annotationInfo", annotationValue);
        }
        return value;
    }

    @NonNull
    private Object require(@NonNull Map<?, ?> raw, @NonNull String key) {
        // Treats an absent key and a stored null the same way. Both throw, and the message names
        // the key.
        Object value = raw.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Expected value for key: " + key);
        }
        return value;
    }
}
