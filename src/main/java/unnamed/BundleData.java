package unnamed;

import android.os.Bundle;

/**
 * Reads the notification keys ("gcm.n.*") of a push message's extras.
 */
public final class BundleData {
    private final Bundle bundle;

    public BundleData(Bundle bundle) {
        this.bundle = bundle;
    }

    /** A message is a notification message when the sender marked it so ("gcm.n.e" = "1"). */
    public static boolean hasNotification(Bundle bundle) {
        return "1".equals(bundle.getString("gcm.n.e"));
    }

    public String getString(String key) {
        return bundle.getString("gcm.n." + key);
    }
}
