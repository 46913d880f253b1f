/*
 * Subscribes a throwaway observer, runs the main looper so the session delivers its state, then
 * cancels and returns the last state seen, or null if none arrived.
 */
package top.caravan;

import org.robolectric.shadows.ShadowLooper;

import top.caravan.core.PairSession;
import top.caravan.core.Protocol;
import top.caravan.core.Subscription;

/** Reads a pair session's current state as its observers get it. */
public final class TestPairs {
    private TestPairs() {
    }

    public static Protocol.PairState state(PairSession session) {
        // A one-element array lets the anonymous observer store the result, since captured locals
        // must be effectively final.
        Protocol.PairState[] state = new Protocol.PairState[1];
        Subscription subscription = session.observe(new PairSession.Observer() {
            @Override
            public void onStateChanged(Protocol.PairState next) {
                state[0] = next;
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onError(String message) {
            }
        });
        ShadowLooper.idleMainLooper();
        subscription.cancel();
        return state[0];
    }
}
