/*
 * Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService): the extras of
 * the intent that brought it, read as the data payload and, when the sender marked it so
 * ("gcm.n.e" = "1"), a notification part from the "gcm.n.*" keys.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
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

    /** The notification part, read from the extras the first time it is asked for; null if none. */
    public Notification getNotification() {
        // Only the short "gcm.n." keys are read here; Firebase's RemoteMessage also accepts the
        // longer "gcm.notification." keys.
        if (notification == null && "1".equals(bundle.getString("gcm.n.e"))) {
            notification = new Notification(bundle.getString("gcm.n.title"), bundle.getString("gcm.n.body"));
        }
        return notification;
    }

    /** Each text is null when the sender left it out. */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
