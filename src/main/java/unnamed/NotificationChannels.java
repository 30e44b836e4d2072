package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The push channel, "loude_push" (API 26 and up).
 */
public final class NotificationChannels {
    public static final String CHANNEL_ID = "loude_push";

    private NotificationChannels() {
    }

    /** Nothing to prepare: a channel is created fresh each time and the system keeps one per id. */
    public static void setup() {
    }

    public static NotificationChannel buildChannel() {
        return new NotificationChannel(CHANNEL_ID, "Уведомления", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void applyDefaults(NotificationChannel channel) {
        channel.setDescription("Новости и важные сообщения Loude");
        channel.enableVibration(true);
    }
}
