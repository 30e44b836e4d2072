package cc.syvono.loude.core.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.compose.runtime.internal.StabilityInferred;

import cc.syvono.loude.MainActivity;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AppDispatchers;
import unnamed.BaseDispatcher;
import unnamed.BundleData;
import unnamed.CoroutineDispatchers;
import unnamed.CoroutineJobs;
import unnamed.CoroutineLauncher;
import unnamed.NotificationBuilder;
import unnamed.NotificationChannels;
import unnamed.Preconditions2;
import unnamed.PushContent;
import unnamed.PushMessage;
import unnamed.PushTokenRegistrar;
import unnamed.ScopeFactory;
import unnamed.ServiceScope;

/**
 * Handles pushes from Firebase Cloud Messaging: each message with usable text is posted as its own
 * notification, and a new token is handed off for registration.
 */
@StabilityInferred(parameters = 1)
public final class LoudeFCMService extends FirebaseMessagingService {
    /**
     * Source of notification ids. The value only grows, and each push takes the next one, so
     * pushes don't replace each other.
     */
    public static final AtomicInteger notificationIdCounter = new AtomicInteger(1000);
    /**
     * One scope shared by every instance of the service. Its supervisor job keeps one failed
     * registration from cancelling the scope for later tokens.
     */
    public static final ServiceScope serviceScope;

    @Override
    public final void onMessageReceived(PushMessage message) {
        Log.d("LoudeFCM", "Push received: " + message.getData());
        Bundle bundle = message.bundle;
        // Lazily parse the notification part of the message
        if (message.pushContent == null && BundleData.hasNotification(bundle)) {
            message.pushContent = new PushContent(new BundleData(bundle));
        }
        PushContent titleContent = message.pushContent;
        String title;
        // Title lookup order: notification title, then the data key "title", then the fixed app
        // name. A push never goes without a title.
        if (titleContent == null || (title = (String) titleContent.title) == null) {
            title = (String) ((Map<String, String>) message.getData()).get("title");
            if (title == null) {
                title = "Loude VPN";
            }
        }
        if (message.pushContent == null && BundleData.hasNotification(bundle)) {
            message.pushContent = new PushContent(new BundleData(bundle));
        }
        PushContent bodyContent = message.pushContent;
        String body;
        // Body lookup order: notification body, then the data key "message", then "body". If none
        // is present, no notification is posted at all.
        if (bodyContent == null || (body = (String) bodyContent.body) == null) {
            body = (String) ((Map<String, String>) message.getData()).get("message");
            if (body == null) {
                body = (String) ((Map<String, String>) message.getData()).get("body");
                if (body == null) {
                    return;
                }
            }
        }
        // Channels exist only from API 26. A failure here is logged and the notification is still
        // posted.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationChannels.setup();
                NotificationChannel channel = NotificationChannels.buildChannel();
                NotificationChannels.applyDefaults(channel);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            } catch (Exception e) {
                Log.e("LoudeFCM", "Failed to create notification channel", e);
            }
        }
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(268468224);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 1140850688);
        NotificationBuilder notificationBuilder = new NotificationBuilder(this, "loude_push");
        notificationBuilder.notification.icon = 2131165300;
        notificationBuilder.contentTitle = NotificationBuilder.sanitize(title);
        notificationBuilder.contentText = NotificationBuilder.sanitize(body);
        notificationBuilder.setFlag(16, true);
        notificationBuilder.contentIntent = pendingIntent;
        notificationBuilder.priority = 1;
        Notification notification = notificationBuilder.build();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The mask keeps the id non-negative after the counter overflows, and the modulo limits it
        // to 0..99999. So ids run from 1000 to 100999. The first push gets 1001 % 100000 + 1000 =
        // 2001. Ids repeat after 100000 pushes, and a repeated id replaces the older notification.
        int id = (notificationIdCounter.incrementAndGet() & 0x7fffffff) % 100000;
        manager.notify(id + 1000, notification);
    }

    @Override
    public final void onNewToken(String token) {
        Preconditions2.requireNonNullParam(token, "token");
        Log.d("LoudeFCM", "New FCM token: " + token);
        Context applicationContext = getApplicationContext();
        Preconditions2.requireNonNullValue(applicationContext, "getApplicationContext(...)");
        // Registration runs on the shared IO scope, so this callback returns without waiting on
        // the network.
        PushTokenRegistrar registrar = new PushTokenRegistrar(applicationContext, token, null);
        CoroutineLauncher.launch(serviceScope, null, registrar, 3);
    }

    static {
        BaseDispatcher io = CoroutineDispatchers.IO;
        serviceScope = ScopeFactory.createScope(AppDispatchers.ioDispatcher.plus(CoroutineJobs.newSupervisorJob()));
    }
}
