package top.caravan.ui.manager;

import android.content.Context;
import android.content.Intent;

public final class ManagerIntents {
    private static final String EXTRA_PEER_DEVICE_ID = "top.caravan.PEER_DEVICE_ID";

    public static Intent createIntent(Context context, Class<?> activityClass, String peerDeviceId) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(EXTRA_PEER_DEVICE_ID, peerDeviceId);
        return intent;
    }

    /**
     * The id is trimmed, lowercased in the default locale and has spaces replaced with
     * underscores, so "  My Tablet " becomes "my_tablet". A null id becomes an empty id.
     */
    public static Intent createPairIntent(Context context, String peerDeviceId) {
        return createIntent(
                context,
                ManagerActivity.class,
                normalizeDeviceId(peerDeviceId)
        );
    }

    public static String getPeerDeviceId(Intent intent) {
        // Returns null for a null intent or when the extra is absent.
        return intent == null ? null : intent.getStringExtra(EXTRA_PEER_DEVICE_ID);
    }

    private static String normalizeDeviceId(String deviceId) {
        return deviceId == null ? "" : deviceId.trim().toLowerCase().replace(" ", "_");
    }
}
