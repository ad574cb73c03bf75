/*
 * Keeps audio playback alive in the background as a foreground service with a media-style
 * notification and a MediaSession. MainActivity pushes playback state through the static
 * updateProgress and setAccent methods, which store it in static fields and, when a live instance
 * is registered in running, redraw both the notification and the session. Notification buttons
 * send package-scoped broadcasts that the receiver built in onCreate turns into
 * MainActivity.pressPlayerButton calls, and session callbacks do the same for system media
 * controls. A main-thread Runnable polls a stored sleep deadline every second and pauses playback
 * once it passes. onCreate must run before buildNotification, which reads the session token.
 */
package dev.path.cloudtest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.RemoteViews;

import java.util.Locale;

// Foreground service لإبقاء التشغيل حياً في الخلفية + إشعار تحكم بالوسائط
public class KeepAliveService extends Service {
    /**
     * Broadcast actions for the notification buttons; the receiver's filter matches the first
     * four, while ACTION_TIMER is used only as the MediaSession custom action id.
     */
    public static final String ACTION_TOGGLE = "dev.path.cloudtest.TOGGLE";
    public static final String ACTION_PREV = "dev.path.cloudtest.PREV";
    public static final String ACTION_NEXT = "dev.path.cloudtest.NEXT";
    public static final String ACTION_CLOSE = "dev.path.cloudtest.CLOSE";
    public static final String ACTION_TIMER = "dev.path.cloudtest.SLEEP_TIMER";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIF_ID = 1;
    /**
     * The live instance, or null; static entry points reach the service through it and only store
     * state while it is null.
     */
    private static KeepAliveService running = null;
    /**
     * Playback state is static so updateProgress can record it before the service starts; the
     * first notification built in onStartCommand then shows it.
     */
    private static String progTitle = null;
    /**
     * Seconds here, multiplied by 1000 wherever the MediaSession needs milliseconds.
     */
    private static int progPos = 0, progDur = 0;       // بالثواني
    private static boolean progPlaying = false;
    private static int lastShownSec = -1;
    /**
     * Used for icon tints, the timeline fill, the subtitle text colour and the colorized
     * notification background.
     */
    private static int accent = 0xFF22D3EE; // يُضبط من لون الثيم في MainActivity
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private MediaSession mediaSession;
    private Bitmap mediaArtwork;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver receiver;

    /**
     * Reads the deadline as epoch milliseconds under "sleepEnd"; a missing key reads as 0, meaning
     * no timer. The key is removed before pausing so the pause fires once, and the loop reposts
     * itself every second regardless, until onDestroy clears the handler. Example: a deadline of
     * now plus 60000 triggers on the first tick at or after that minute.
     */
    private final Runnable sleepCheck = new Runnable() {
        @Override public void run() {
            SharedPreferences prefs = getSharedPreferences("listening", MODE_PRIVATE);
            long endAt = prefs.getLong("sleepEnd", 0);
            if (endAt > 0 && System.currentTimeMillis() >= endAt) {
                prefs.edit().remove("sleepEnd").apply();
                MainActivity.pauseForSleep();
                // Marks the state paused here so the session and notification show it at once,
                // without waiting for another updateProgress call.
                progPlaying = false;
                updateMediaSession();
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .notify(NOTIF_ID, buildNotification());
            }
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Removing before posting keeps a single copy of the loop queued and runs the check
     * immediately instead of up to one second later; does nothing while no service is running.
     */
    public static void refreshSleepTimer() {
        KeepAliveService s = running;
        if (s == null) return;
        s.timerHandler.removeCallbacks(s.sleepCheck);
        s.timerHandler.post(s.sleepCheck);
    }

    /**
     * Speed is 1 while playing and 0 when paused, so controllers extrapolate the position only
     * during playback. Example: progPos 90 gives a state position of 90000 ms, and progDur 245
     * gives a duration of 245000 ms.
     */
    private void updateMediaSession() {
        if (mediaSession == null) return;
        PlaybackState state = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_SEEK_TO)
                .addCustomAction(new PlaybackState.CustomAction.Builder(ACTION_TIMER,
                        "مؤقت النوم", R.drawable.ic_notif_timer).build())
                .setState(progPlaying ? PlaybackState.STATE_PLAYING
                        : PlaybackState.STATE_PAUSED, progPos * 1000L, progPlaying ? 1f : 0f)
                .build();
        mediaSession.setPlaybackState(state);
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE,
                        progTitle != null ? progTitle : "مسار ع الهوا")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, mediaArtwork)
                .putBitmap(MediaMetadata.METADATA_KEY_ART, mediaArtwork)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "مسار ع الهوا")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, progDur * 1000L)
                .build();
        mediaSession.setMetadata(metadata);
    }

    @Override public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is only created here,
        // acquired in onStartCommand and released in onDestroy.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "masar:playback");
        // قفل الواي فاي: يُبقي الشبكة بأداء كامل أثناء التشغيل في الخلفية
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "masar:wifi");
        // استقبال أزرار الإشعار وتمريرها إلى أزرار المشغّل في MainActivity
        receiver = new BroadcastReceiver() {
            // CLOSE stops the player and then tears the service down through running; the other
            // three actions only forward a button press.
            @Override public void onReceive(Context ctx, Intent i) {
                String a = i.getAction();
                if (ACTION_TOGGLE.equals(a)) MainActivity.pressPlayerButton("playBtn");
                else if (ACTION_PREV.equals(a)) MainActivity.pressPlayerButton("prevBtn");
                else if (ACTION_NEXT.equals(a)) MainActivity.pressPlayerButton("nextBtn");
                else if (ACTION_CLOSE.equals(a)) {
                    MainActivity.pressPlayerButton("stopBtn");
                    KeepAliveService s = running;
                    // stopForeground(true) removes the notification before stopSelf ends the
                    // service.
                    if (s != null) { s.stopForeground(true); s.stopSelf(); }
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(ACTION_TOGGLE); f.addAction(ACTION_PREV);
        f.addAction(ACTION_NEXT); f.addAction(ACTION_CLOSE);
        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // deliver these actions to it.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, f);
        // From here on, updateProgress and setAccent redraw through this instance.
        running = this;
        // Decoded once and reused as the large icon and as the session's album and art bitmaps.
        mediaArtwork = BitmapFactory.decodeResource(getResources(), R.drawable.notif_cover);
        mediaSession = new MediaSession(this, "PATH Playback");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Callbacks are delivered on the main looper, so MainActivity is always called on the UI
        // thread; onSeekTo passes the position on in milliseconds, unconverted.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { MainActivity.setPlayerPlaying(true); }
            @Override public void onPause() { MainActivity.setPlayerPlaying(false); }
            @Override public void onStop() { MainActivity.pressPlayerButton("stopBtn"); }
            @Override public void onSkipToNext() { MainActivity.pressPlayerButton("nextBtn"); }
            @Override public void onSkipToPrevious() { MainActivity.pressPlayerButton("prevBtn"); }
            @Override public void onSeekTo(long pos) { MainActivity.seekPlayer(pos); }
            @Override public void onCustomAction(String action, Bundle extras) {
                if (ACTION_TIMER.equals(action)) openTimer();
            }
        }, new Handler(Looper.getMainLooper()));
        // Activating the session lets the system route media buttons to it; the initial publish
        // and the first sleep check follow.
        mediaSession.setActive(true);
        updateMediaSession();
        timerHandler.post(sleepCheck);
    }

    /**
     * Started from a service context, so FLAG_ACTIVITY_NEW_TASK is required; SINGLE_TOP reuses an
     * existing top instance, which receives the showSleep extra.
     */
    private void openTimer() {
        Intent i = new Intent(this, MainActivity.class)
                .putExtra("showSleep", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of any earlier PendingIntent with the same request
     * code 42.
     */
    private PendingIntent timerIntent() {
        Intent i = new Intent(this, MainActivity.class)
                .putExtra("showSleep", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 42, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Callers pass the same request code for the same action in the compact view, the expanded
     * view and the action buttons, so each action maps to one shared PendingIntent; setPackage
     * makes the broadcast explicit to this app.
     */
    private PendingIntent actionIntent(String action, int request) {
        Intent i = new Intent(action); i.setPackage(getPackageName());
        return PendingIntent.getBroadcast(this, request, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Negatives clamp to 0, and minutes never wrap into hours: 65 gives "1:05" and 3725 gives
     * "62:05". Locale.US keeps the digits ASCII.
     */
    private static String fmt(int sec) {
        sec = Math.max(0, sec);
        return (sec / 60) + ":" + String.format(Locale.US, "%02d", sec % 60);
    }

    // يضبط لون تمييز الإشعار (لون الثيم) ويُحدّث الإشعار فقط عند تغيّره
    public static void setAccent(String hex) {
        // Color.parseColor throws on a malformed string, and the catch leaves accent unchanged; an
        // unchanged colour returns early, which avoids rebuilding the notification.
        try {
            int c = Color.parseColor(hex);
            if (c == accent) return;
            accent = c;
            KeepAliveService s = running;
            if (s != null) {
                ((NotificationManager) s.getSystemService(NOTIFICATION_SERVICE))
                        .notify(NOTIF_ID, s.buildNotification());
            }
        } catch (Exception e) { /* لون غير صالح */ }
    }

    // يرسم أيقونة ملوّنة بلون التمييز لزر في واجهة RemoteViews
    private Bitmap tintedIcon(int resId) {
        // mutate() keeps the tint from leaking into other users of the same drawable resource; the
        // icon is rasterised to 72×72 so RemoteViews can carry it as a bitmap.
        Drawable d = getDrawable(resId).mutate();
        d.setTint(accent);
        Bitmap b = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        d.setBounds(0, 0, 72, 72);
        d.draw(cv);
        return b;
    }

    // يرسم شريط الوقت داخل الإشعار: خط رمادي مع الجزء المكتمل ملوّناً بالتمييز
    private Bitmap timeline() {
        // The track runs from x=12 to x=988, which is 976 px. The fraction clamps the position to
        // the duration and divides by at least 1. Example: pos 30, dur 120 gives 0.25, so x = 256;
        // a position beyond the duration pins x at 988.
        Bitmap b = Bitmap.createBitmap(1000, 24, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF52636B);
        cv.drawRoundRect(12, 8, 988, 16, 4, 4, p);
        float frac = (float) Math.min(progPos, progDur) / Math.max(1, progDur);
        float x = 12 + 976 * frac;
        p.setColor(accent);
        cv.drawRoundRect(12, 8, Math.max(12, x), 16, 4, 4, p);
        cv.drawCircle(x, 12, 10, p);
        return b;
    }

    /**
     * Rebuilt in full from the static state on every call; it needs mediaSession to be non-null
     * for the session token.
     */
    private Notification buildNotification() {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);

        // واجهة مضغوطة: عنوان + أزرار التحكم والإغلاق
        RemoteViews small = new RemoteViews(getPackageName(), R.layout.notif_player_small);
        small.setOnClickPendingIntent(R.id.notif_prev, actionIntent(ACTION_PREV, 1));
        small.setImageViewBitmap(R.id.notif_prev, tintedIcon(R.drawable.ic_notif_prev));
        small.setOnClickPendingIntent(R.id.notif_toggle, actionIntent(ACTION_TOGGLE, 2));
        small.setOnClickPendingIntent(R.id.notif_next, actionIntent(ACTION_NEXT, 3));
        small.setImageViewBitmap(R.id.notif_next, tintedIcon(R.drawable.ic_notif_next));
        small.setOnClickPendingIntent(R.id.notif_close, actionIntent(ACTION_CLOSE, 4));
        small.setImageViewBitmap(R.id.notif_close, tintedIcon(R.drawable.ic_notif_close));
        // The title fallback applies only before the first updateProgress, which always stores a
        // non-null title.
        small.setTextViewText(R.id.notif_small_title, progTitle != null ? progTitle : "مسار ع الهوا");
        small.setImageViewBitmap(R.id.notif_toggle, tintedIcon(
                progPlaying ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play));

        // واجهة موسّعة: مؤقت النوم + أزرار التحكم + عنوان + شريط الوقت
        RemoteViews big = new RemoteViews(getPackageName(), R.layout.notif_player_big);
        big.setOnClickPendingIntent(R.id.notif_timer, timerIntent());
        big.setImageViewBitmap(R.id.notif_timer, tintedIcon(R.drawable.ic_notif_timer));
        big.setOnClickPendingIntent(R.id.notif_prev, actionIntent(ACTION_PREV, 1));
        big.setImageViewBitmap(R.id.notif_prev, tintedIcon(R.drawable.ic_notif_prev));
        big.setOnClickPendingIntent(R.id.notif_toggle, actionIntent(ACTION_TOGGLE, 2));
        big.setOnClickPendingIntent(R.id.notif_next, actionIntent(ACTION_NEXT, 3));
        big.setImageViewBitmap(R.id.notif_next, tintedIcon(R.drawable.ic_notif_next));
        big.setOnClickPendingIntent(R.id.notif_close, actionIntent(ACTION_CLOSE, 4));
        big.setImageViewBitmap(R.id.notif_close, tintedIcon(R.drawable.ic_notif_close));
        big.setTextViewText(R.id.notif_title, progTitle != null ? progTitle : "مسار ع الهوا");
        big.setImageViewBitmap(R.id.notif_toggle, tintedIcon(
                progPlaying ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play));
        big.setTextColor(R.id.notif_sub, accent);
        // The time row appears only when the duration is known; a duration of 0, as updateProgress
        // stores for unknown or negative values, hides the bar and both times.
        if (progDur > 0) {
            big.setViewVisibility(R.id.notif_pos_bar, android.view.View.VISIBLE);
            big.setViewVisibility(R.id.notif_time_cur, android.view.View.VISIBLE);
            big.setViewVisibility(R.id.notif_time_total, android.view.View.VISIBLE);
            big.setImageViewBitmap(R.id.notif_pos_bar, timeline());
            big.setTextViewText(R.id.notif_time_cur, fmt(progPos));
            big.setTextViewText(R.id.notif_time_total, fmt(progDur));
        } else {
            big.setViewVisibility(R.id.notif_pos_bar, android.view.View.GONE);
            big.setViewVisibility(R.id.notif_time_cur, android.view.View.GONE);
            big.setViewVisibility(R.id.notif_time_total, android.view.View.GONE);
        }

        Notification.Builder b = new Notification.Builder(this,
                Build.VERSION.SDK_INT >= 26 ? CHANNEL_ID : "");
        // The order of the actions matters: indices 0, 1 and 2 are previous, toggle and next,
        // matching setShowActionsInCompactView(0, 1, 2); the timer and close actions appear only
        // when expanded.
        b.setLargeIcon(mediaArtwork)
         .addAction(new Notification.Action.Builder(R.drawable.ic_notif_prev, "السابق",
                 actionIntent(ACTION_PREV, 1)).build())
         .addAction(new Notification.Action.Builder(
                 progPlaying ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play,
                 "تشغيل أو إيقاف", actionIntent(ACTION_TOGGLE, 2)).build())
         .addAction(new Notification.Action.Builder(R.drawable.ic_notif_next, "التالي",
                 actionIntent(ACTION_NEXT, 3)).build())
         .addAction(new Notification.Action.Builder(R.drawable.ic_notif_timer, "مؤقت النوم",
                 timerIntent()).build())
         .addAction(new Notification.Action.Builder(R.drawable.ic_notif_close, "إغلاق",
                 actionIntent(ACTION_CLOSE, 4)).build())
         .setSmallIcon(R.drawable.ic_stat_path)
         .setColor(accent).setColorized(true)
         .setContentIntent(contentIntent)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setCategory(Notification.CATEGORY_TRANSPORT)
         .setStyle(new Notification.MediaStyle()
                 .setMediaSession(mediaSession.getSessionToken())
                 .setShowActionsInCompactView(0, 1, 2))
         .setOngoing(true)
         .setCustomContentView(small)
         .setCustomBigContentView(big);
        return b.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating the channel on every start is harmless, because recreating an existing channel
        // id does not duplicate it.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    "تشغيل الصوت", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        }
        // The service enters the foreground before the locks are taken; the isHeld checks keep
        // repeated start commands from stacking reference-counted acquires.
        startForeground(NOTIF_ID, buildNotification());
        if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
        if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        // START_STICKY lets the system recreate the service with a null intent, which this method
        // never reads.
        return START_STICKY;
    }

    // يحدّث بيانات الإشعار (عنوان + موضع التشغيل) ويطلب إعادة رسمه عند الحاجة
    public static void updateProgress(int position, int duration, boolean playing, String title) {
        // Negative inputs clamp to 0, and a null or empty title becomes the fallback. The state is
        // always stored, but the redraw happens only when some field changed: a call every second
        // while playing redraws each time, and repeated identical calls redraw nothing.
        int pos = Math.max(0, position), dur = Math.max(0, duration);
        String t = (title == null || title.isEmpty()) ? "مسار ع الهوا" : title;
        boolean changed = pos != progPos || dur != progDur || playing != progPlaying
                || !t.equals(progTitle);
        progPos = pos;
        progDur = dur;
        progPlaying = playing;
        progTitle = t;
        KeepAliveService s = running;
        if (s != null && changed) {
            s.updateMediaSession();
            ((NotificationManager) s.getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIF_ID, s.buildNotification());
        }
    }
    /**
     * The sleep loop stops first so it cannot touch the released session; running is cleared only
     * if it still points here, and unregistering is guarded against a receiver that is already
     * gone.
     */
    @Override public void onDestroy() {
        timerHandler.removeCallbacksAndMessages(null);
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        if (running == this) running = null;
        if (receiver != null) {
            try { unregisterReceiver(receiver); } catch (Exception e) { }
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        super.onDestroy();
    }
    /**
     * A started-only service that offers no binding.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
