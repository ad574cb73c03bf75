/*
 * Turns data messages from the "new-episodes" topic into tappable notifications that open
 * MainActivity with a showLibrary extra. A message is dropped when notification permission is
 * denied on API 33+, when episode_id is not all digits, when title or body is missing, or when
 * that id was already handled. Handled ids are kept in private shared preferences.
 */
package dev.path.cloudtest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class EpisodePushService extends FirebaseMessagingService {

    public static void subscribe() {
        FirebaseMessaging.getInstance().subscribeToTopic("new-episodes");
    }

    @Override
    public void onNewToken(String token) { subscribe(); }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;
        String id = msg.getData().get("episode_id");
        // The id must be 1 to 18 digits: "42" passes, while "4a" or "" is dropped.
        if (id == null || !id.matches("[0-9]{1,18}")) return;
        String title = msg.getData().get("title");
        String body  = msg.getData().get("body");
        if (title == null || body == null) return;
        SharedPreferences p = getSharedPreferences("episodePush", MODE_PRIVATE);
        // The id is marked seen before posting, so even if posting fails, a repeat of the same id
        // is ignored. One key is stored per episode.
        if (p.getBoolean("seen_" + id, false)) return;         // dedupe
        p.edit().putBoolean("seen_" + id, true).apply();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel(
                "episodes", "حلقات جديدة", NotificationManager.IMPORTANCE_DEFAULT));

        Intent open = new Intent(this, MainActivity.class)
                .putExtra("showLibrary", true)           // tap → فتح مكتبة الأجزاء
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using id.hashCode() as the request code gives each episode its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite another episode's intent.
        PendingIntent pi = PendingIntent.getActivity(this, id.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The tag plus the hash code identify the notification, so posting again with the same id
        // replaces it rather than adding a second one.
        nm.notify("episode_" + id, id.hashCode(), new Notification.Builder(this,
                Build.VERSION.SDK_INT >= 26 ? "episodes" : "")
                .setSmallIcon(R.drawable.ic_stat_path)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }
}
