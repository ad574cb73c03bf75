package dev.path.cloudtest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android's launcher does, under Robolectric as the host: the launcher intent
 * goes to MainActivity, and the run prints what the app did. Not part of the test suite; run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("dev.path.cloudtest", MainActivity.class.getName());
        MainActivity act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("started " + act.getComponentName().flattenToShortString());
        System.out.println("page loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("topics subscribed: " + FirebaseMessaging.getInstance().getTopics());
        long lastCheck = act.getSharedPreferences("updater", Context.MODE_PRIVATE).getLong("last_check", 0);
        System.out.println("update check ran: " + (lastCheck > 0));
    }
}
