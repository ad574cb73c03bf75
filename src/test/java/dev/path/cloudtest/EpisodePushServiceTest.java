package dev.path.cloudtest;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class EpisodePushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final EpisodePushService fcm = Robolectric.setupService(EpisodePushService.class);

    private void push(String id, String title, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("episode_id", id);
        data.put("title", title);
        data.put("body", body);
        fcm.onMessageReceived(new RemoteMessage(data));
    }

    @Test public void newEpisodeIsNotifiedAndItsTapOpensTheLibrary() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        push("42", "حلقة جديدة", "اسمعها دلوقتي");
        Notification n = notifications.getNotification("episode_42", "42".hashCode());
        assertEquals("حلقة جديدة", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("اسمعها دلوقتي", n.extras.getString(Notification.EXTRA_TEXT));

        // The app is not running: the tap starts MainActivity, which opens the library once the
        // page has loaded.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity act = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        WebView web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("var b=document.getElementById('libraryBtn');if(b)b.click();",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void messagesWithoutPermissionBadIdsOrTextsAndRepeatsAreDropped() {
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        push("7", "t", "b");
        assertEquals(0, notifications.size());
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        push(null, "t", "b");
        push("7a", "t", "b");
        push("1234567890123456789", "t", "b");
        push("8", null, "b");
        push("9", "t", null);
        assertEquals(0, notifications.size());
        // The message dropped for permission can show now, and only once.
        push("7", "t", "b");
        Notification shown = notifications.getNotification("episode_7", "7".hashCode());
        push("7", "t", "b");
        assertSame(shown, notifications.getNotification("episode_7", "7".hashCode()));
        push("123456789012345678", "t", "b");
        assertEquals(2, notifications.size());
    }
}
