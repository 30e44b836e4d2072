package unnamed;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A delivered push message: the extras of the intent that brought it.
 */
public final class PushMessage {
    public final Bundle bundle;
    /** The notification part, read from the bundle the first time it is needed. */
    public PushContent pushContent;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The data payload: every string extra except the transport's own keys. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
