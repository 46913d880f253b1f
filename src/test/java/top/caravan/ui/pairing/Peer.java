package top.caravan.ui.pairing;

import android.content.Context;

import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import top.caravan.core.PairSession;
import top.caravan.core.Protocol;
import top.caravan.core.firebase.FirebaseAnnotationTransfers;
import top.caravan.core.firebase.FirebaseDevicePresence;
import top.caravan.core.firebase.FirebasePairSession;
import top.caravan.core.firebase.FirebasePairingRequests;

/** The other device: the classes its app runs, under its own id, meeting this one in the database stand-in. */
final class Peer {
    final Context context = RuntimeEnvironment.getApplication();
    final String id = "p" + UUID.randomUUID().toString().substring(0, 7);
    final String name;
    final List<FirebasePairingRequests.Request> requests = new ArrayList<>();
    final List<FirebaseAnnotationTransfers.Transfer> transfers = new ArrayList<>();
    final List<String> errors = new ArrayList<>();
    FirebasePairSession session;
    Protocol.PairState state;

    Peer(String name) {
        this.name = name;
        FirebasePairingRequests.observe(context, id, requests::add);
        FirebaseAnnotationTransfers.observe(context, id, transfers::add);
    }

    /** Joins the pair with the host as its manager's connection does, and follows the shared state. */
    void join(String hostId) {
        if (session == null) {
            session = new FirebasePairSession(FirebaseDatabase.getInstance(), id, hostId);
            session.observe(new PairSession.Observer() {
                @Override
                public void onStateChanged(Protocol.PairState next) {
                    state = next;
                }

                @Override
                public void onClosed() {
                }

                @Override
                public void onError(String message) {
                    errors.add(message);
                }
            });
        }
        session.joinPair(name, new PairSession.OperationCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String message) {
                errors.add(message);
            }
        });
    }

    /** A self-paired app shows itself online this way. */
    void online() {
        FirebaseDevicePresence.publish(context, id, name);
    }

    void send(String hostId, FirebasePairingRequests.RequestType type) {
        FirebasePairingRequests.publish(context, hostId, id, type, null);
    }

    /** The service drops the presence of a device whose connection is gone. */
    void dropPresence() {
        FirebaseDatabase.getInstance().getReference("devices").child(id).removeValue();
    }

    Protocol.DeviceState device(String deviceId) {
        return state.devices().stream().filter(d -> d.id().equals(deviceId)).findFirst().orElse(null);
    }
}
