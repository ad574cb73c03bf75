package dev.path.cloudtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> activity;
    private ServiceController<KeepAliveService> service;
    private MainActivity act;
    private WebView web;
    private MainActivity.Bridge page;

    @Before public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        act = activity.get();
        web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
    }

    @After public void close() {
        if (service != null) service.destroy();
        activity.destroy();
    }

    /** The page reports playing progress; Android then creates and starts the service it asked for. */
    private KeepAliveService play(int pos, int dur, String title) {
        page.updateProgress(pos, dur, true, title);
        Intent start = shadowOf(act).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(KeepAliveService.class, start).create().startCommand(0, 1);
        return service.get();
    }

    private Notification shown() {
        return shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static String text(Notification n, int id) {
        View v = n.bigContentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    private String js() { return shadowOf(web).getLastEvaluatedJavascript(); }

    @Test public void launcherLoadsThePlayerSubscribesAndChecksForUpdates() {
        assertEquals("https://player.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("new-episodes"));
        assertTrue(act.getSharedPreferences("updater", Context.MODE_PRIVATE).getLong("last_check", 0) > 0);
    }

    @Test public void playingProgressShowsTheMediaNotification() {
        KeepAliveService s = play(30, 3725, "الحلقة الأولى");
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("الحلقة الأولى", text(n, R.id.notif_title));
        assertEquals("0:30", text(n, R.id.notif_time_cur));
        assertEquals("62:05", text(n, R.id.notif_time_total));
        assertEquals(5, n.actions.length);
        page.updateProgress(31, 3725, true, "الحلقة الأولى");
        assertEquals("0:31", text(shown(), R.id.notif_time_cur));
    }

    @Test public void progressIsClampedAndUntitledShowsTheAppName() {
        play(0, 0, "x");
        page.updateProgress(0, 0, true, null);
        Notification n = shown();
        assertEquals("مسار ع الهوا", text(n, R.id.notif_title));
        assertEquals(null, text(n, R.id.notif_time_total));
        // The same values after clamping and the title default leave the notification alone.
        page.updateProgress(-5, -1, true, "");
        assertSame(n, shown());
    }

    @Test public void notificationAndSessionControlsReachThePage() throws Exception {
        KeepAliveService s = play(10, 100, "t");
        Notification.Action[] a = shown().actions;
        String[] buttons = {"prevBtn", "playBtn", "nextBtn"};
        for (int i = 0; i < 3; i++) {
            a[i].actionIntent.send();
            shadowOf(getMainLooper()).idle();
            assertEquals("var b=document.getElementById('" + buttons[i] + "');if(b)b.click();", js());
        }
        MediaSession.Callback session = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(s, "mediaSession"), "mCallback"), "mCallback");
        session.onPlay();
        assertTrue(js().endsWith("a.play();"));
        session.onPause();
        assertTrue(js().endsWith("a.pause();"));
        session.onSeekTo(90_500);
        assertTrue(js().endsWith("a.currentTime=90.5;"));
        a[4].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        assertTrue(js().contains("'stopBtn'"));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void sleepTimerPausesThePageOnceItsTimeHasPassed() throws Exception {
        play(10, 100, "t");
        shown().actions[3].actionIntent.send();
        activity.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SharedPreferences prefs = act.getSharedPreferences("listening", Context.MODE_PRIVATE);
        long left = prefs.getLong("sleepEnd", 0) - System.currentTimeMillis();
        assertTrue(left > 29 * 60_000L && left <= 30 * 60_000L);
        activity.newIntent(new Intent(act, MainActivity.class).putExtra("showSleep", true));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertFalse(prefs.contains("sleepEnd"));
        prefs.edit().putLong("sleepEnd", 1).apply();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(js().endsWith("a.pause();"));
        assertFalse(prefs.contains("sleepEnd"));
        assertEquals(R.drawable.ic_notif_play, shown().actions[1].getIcon().getResId());
    }

    @Test public void pageAccentColoursTheNotificationAndBadColoursAreIgnored() {
        play(10, 100, "t");
        page.setAccent("#FF5722");
        Notification n = shown();
        assertEquals(0xFFFF5722, n.color);
        page.setAccent("#ff5722");
        page.setAccent("not a colour");
        assertSame(n, shown());
    }
}
