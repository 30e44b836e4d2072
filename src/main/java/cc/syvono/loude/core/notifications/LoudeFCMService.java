/*
 * Turns incoming Firebase push messages into high-priority system notifications and hands each new
 * Firebase registration token to a background job. onMessageReceived takes the title and body from
 * the notification payload first and the data map second, makes sure the notification channel
 * exists, then posts a notification whose tap opens MainActivity. onNewToken runs a
 * PushTokenRegistrar on a shared IO coroutine scope, so the callback returns without waiting for
 * the registration.
 */
package cc.syvono.loude.core.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.core.app.NotificationCompat;

import cc.syvono.loude.MainActivity;
import cc.syvono.loude.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import unnamed.PushTokenRegistrar;

@StabilityInferred(parameters = 1)
public final class LoudeFCMService extends FirebaseMessagingService {
    /**
     * Shared by all service instances; each posted notification takes the next value, so
     * concurrent messages still get distinct numbers.
     */
    public static final AtomicInteger notificationIdCounter = new AtomicInteger(1000);
    /**
     * Built once in the static initializer below; the SupervisorJob keeps one failed token
     * registration from cancelling later ones launched on the same scope.
     */
    public static final CoroutineScope serviceScope;

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        Log.d("LoudeFCM", "Push received: " + message.getData());
        RemoteMessage.Notification titleContent = message.getNotification();
        String title;
        // The title falls back from the notification payload to the data key "title" and then to a
        // fixed app name, so a title is always present.
        if (titleContent == null || (title = titleContent.getTitle()) == null) {
            title = message.getData().get("title");
            if (title == null) {
                title = "Loude VPN";
            }
        }
        RemoteMessage.Notification bodyContent = message.getNotification();
        String body;
        // The body is tried from the notification payload, then the data keys "message" and
        // "body"; if none is set, the message is dropped and no notification is shown.
        if (bodyContent == null || (body = bodyContent.getBody()) == null) {
            body = message.getData().get("message");
            if (body == null) {
                body = message.getData().get("body");
                if (body == null) {
                    return;
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Creating a channel with an existing id is allowed on every message, and Android
                // keeps any importance the user has since changed.
                NotificationChannel channel = new NotificationChannel("loude_push", "Уведомления", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Новости и важные сообщения Loude");
                channel.enableVibration(true);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            } catch (Exception e) {
                Log.e("LoudeFCM", "Failed to create notification channel", e);
            }
        }
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Android 12 and above require a mutability flag on PendingIntents; FLAG_ONE_SHOT lets
        // this one fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "loude_push");
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Notification notification = notificationBuilder.build();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The mask clears the sign bit so the modulo stays non-negative after the counter wraps,
        // giving ids 1000 to 100999 after the offset below; e.g. counter 1001 gives 1001 % 100000
        // = 1001 and id 2001.
        int id = (notificationIdCounter.incrementAndGet() & 0x7fffffff) % 100000;
        manager.notify(id + 1000, notification);
    }

    @Override
    public final void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        Log.d("LoudeFCM", "New FCM token: " + token);
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        PushTokenRegistrar registrar = new PushTokenRegistrar(applicationContext, token);
        BuildersKt.launch(serviceScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, registrar);
    }

    static {
        serviceScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(SupervisorKt.SupervisorJob(null)));
    }
}
