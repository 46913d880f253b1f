/*
 * Sends a device's page annotations to another device through the realtime database and receives
 * those sent to the local device. publish turns an AnnotationBundle into a map of plain values,
 * writes it under the target's and the sender's ids and reports the write's outcome through
 * PublishCallback. observe listens on the local device's node; each added or changed child that
 * holds a map is removed from the database, checked against the protocol version and, if it
 * matches, rebuilt into a Transfer for the Observer. The Subscription that observe returns stops
 * the listening, and both entry points fall back to an error or an empty Subscription when
 * ensureInitialized reports false.
 */
package top.caravan.core.firebase;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.caravan.core.AnnotationBundle;
import top.caravan.core.Protocol;
import top.caravan.core.Protocol.AnnotationInfo;
import top.caravan.core.Subscription;

/**
 * Annotation transfers are stored at annotationTransfers/<target>/<source>: one slot per sender and
 * target, and a new transfer overwrites the old.
 */
public final class FirebaseAnnotationTransfers {
    /**
     * Root node for both sides: publish and Observation.start build their references from it, so
     * sender and receiver meet only while they use the same name.
     */
    private static final String ANNOTATION_TRANSFERS_PATH = "annotationTransfers";

    private FirebaseAnnotationTransfers() {
    }

    public static void publish(
            @NonNull Context context,
            @NonNull String targetDeviceId,
            @NonNull String sourceDeviceId,
            @NonNull String requestedFileName,
            @NonNull AnnotationBundle bundle,
            @NonNull PublishCallback callback) {
        // When the database cannot be used, the callback gets an error at once and nothing is
        // written.
        if (!FirebaseConnector.ensureInitialized(context)) {
            callback.onError("Firebase is not configured");
            return;
        }

        // setValue replaces the whole slot with the new map, and its completion listener runs once
        // the write is accepted or rejected.
        FirebaseDatabase.getInstance()
                .getReference(ANNOTATION_TRANSFERS_PATH)
                .child(targetDeviceId)
                .child(sourceDeviceId)
                .setValue(createTransferValue(requestedFileName, bundle), (error, ref) -> {
                    // A failed write passes only the DatabaseError's message on; the callback
                    // never sees a success after an error for the same call.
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
        // Without a database the caller still gets a Subscription, one whose cancel does nothing,
        // so callers need no null check.
        if (!FirebaseConnector.ensureInitialized(context)) {
            return () -> {
            };
        }

        // The Observation keeps the reference and listener that cancel needs; the returned method
        // reference is bound to this one observation.
        Observation observation = new Observation(localDeviceId, observer);
        observation.start();
        return observation::cancel;
    }

    /** The keys of LocalStore's JSON export; PNG bytes as Base64 without line breaks. */
    @NonNull
    private static Map<String, Object> createTransferValue(
            @NonNull String requestedFileName,
            @NonNull AnnotationBundle bundle) {
        // The four AnnotationInfo fields go into their own map, stored as the nested
        // annotationInfo node that readBundle reads back.
        AnnotationInfo info = bundle.annotationInfo();
        Map<String, Object> infoValue = new HashMap<>();
        infoValue.put("hasAnnotations", info.hasAnnotations());
        infoValue.put("updatedAt", info.updatedAt());
        infoValue.put("contentHash", info.contentHash());
        infoValue.put("byteSize", info.byteSize());

        // Pages become a list of maps; readBundle reads them back only when the stored value comes
        // back as a List.
        List<Map<String, Object>> pages = new ArrayList<>();
        for (AnnotationBundle.PageData page : bundle.pages()) {
            Map<String, Object> pageValue = new HashMap<>();
            pageValue.put("pageIndex", page.pageIndex());
            // Base64 text lets the PNG bytes be stored as a string value; NO_WRAP on both sides
            // keeps encoding and decoding in step.
            pageValue.put("pngBase64", Base64.encodeToString(page.pngBytes(), Base64.NO_WRAP));
            pages.add(pageValue);
        }

        Map<String, Object> value = new HashMap<>();
        // The version must match the check in handle.
        value.put("protocolVersion", Protocol.CURRENT_VERSION);
        // The sender's clock in milliseconds; nothing in this class reads it back.
        value.put("createdAt", System.currentTimeMillis());
        value.put("requestedFileName", requestedFileName);
        value.put("annotationInfo", infoValue);
        value.put("pages", pages);
        return value;
    }

    @NonNull
    private static AnnotationBundle readBundle(@NonNull Map<?, ?> rawValue) {
        // No value is checked before these casts, so a transfer without annotationInfo, updatedAt
        // or byteSize makes readBundle throw.
        Map<?, ?> info = (Map<?, ?>) rawValue.get("annotationInfo");
        // Numbers are read through Number, so any stored numeric type works; hasAnnotations is
        // true only when stored as Boolean true, so a missing value reads as false.
        AnnotationInfo annotationInfo = new AnnotationInfo(
                Boolean.TRUE.equals(info.get("hasAnnotations")),
                ((Number) info.get("updatedAt")).longValue(),
                (String) info.get("contentHash"),
                ((Number) info.get("byteSize")).longValue());

        List<AnnotationBundle.PageData> pages = new ArrayList<>();
        // No pages are stored when the bundle has none.
        if (rawValue.get("pages") instanceof List<?> rawPages) {
            // Each item is cast to a map and its pageIndex read through Number, as for the info
            // fields above.
            for (Object item : rawPages) {
                Map<?, ?> page = (Map<?, ?>) item;
                pages.add(new AnnotationBundle.PageData(
                        ((Number) page.get("pageIndex")).intValue(),
                        Base64.decode((String) page.get("pngBase64"), Base64.NO_WRAP)));
            }
        }
        return new AnnotationBundle(annotationInfo, pages);
    }

    /**
     * sourceDeviceId is the key of the child the transfer arrived under, that is the sender's id
     * as publish wrote it.
     */
    public record Transfer(
            @NonNull String sourceDeviceId,
            @NonNull String requestedFileName,
            @NonNull AnnotationBundle bundle) {
    }

    /**
     * One call per publish: onError either at once when the database is unavailable or after a
     * failed write, otherwise onSuccess.
     */
    public interface PublishCallback {
        void onSuccess();

        void onError(@NonNull String message);
    }

    /**
     * Called for each accepted transfer, after its node has already been removed from the
     * database.
     */
    public interface Observer {
        void onAnnotationTransfer(@NonNull Transfer transfer);
    }

    /**
     * Holds one listener registration on annotationTransfers/<localDeviceId>; start must run
     * before cancel, because cancel uses the reference and listener that start sets.
     */
    private static final class Observation {
        private final String localDeviceId;
        private final Observer observer;
        private DatabaseReference reference;
        private ChildEventListener listener;
        /** Set by cancel so that callbacks already queued deliver nothing. */
        private boolean cancelled;

        private Observation(@NonNull String localDeviceId, @NonNull Observer observer) {
            this.localDeviceId = localDeviceId;
            this.observer = observer;
        }

        private void start() {
            reference = FirebaseDatabase.getInstance()
                    .getReference(ANNOTATION_TRANSFERS_PATH)
                    .child(localDeviceId);
            // onChildAdded fires for every transfer already present when listening starts and for
            // each new one; onChildChanged covers a sender overwriting its slot before the node is
            // removed.
            listener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                    handle(snapshot);
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
                    handle(snapshot);
                }

                // Removals, including the one handle itself triggers, carry nothing to deliver.
                @Override
                public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {
                }

                // A refused or ended listener is not passed on to the Observer.
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }

                private void handle(@NonNull DataSnapshot snapshot) {
                    if (cancelled) {
                        return;
                    }

                    Object value = snapshot.getValue();
                    // A slot holding anything other than a map is left in place and not removed.
                    if (!(value instanceof Map<?, ?>)) {
                        return;
                    }

                    Map<?, ?> rawValue = (Map<?, ?>) value;
                    // The version is read before the removal below so the check still has it.
                    Object protocolVersion = rawValue.get("protocolVersion");
                    // The transfer is consumed even when it is dropped below.
                    snapshot.getRef().removeValue();

                    // Any Number is compared by its intValue; a missing or non-number version
                    // drops the transfer.
                    if (!(protocolVersion instanceof Number) || ((Number) protocolVersion).intValue() != Protocol.CURRENT_VERSION) {
                        return;
                    }

                    // readBundle runs only after the removal above, so a transfer whose body fails
                    // to parse is gone from the database too.
                    observer.onAnnotationTransfer(new Transfer(
                            snapshot.getKey(),
                            (String) rawValue.get("requestedFileName"),
                            readBundle(rawValue)));
                }
            };
            reference.addChildEventListener(listener);
        }

        private void cancel() {
            cancelled = true;
            reference.removeEventListener(listener);
        }
    }
}
