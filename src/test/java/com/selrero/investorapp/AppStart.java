/*
 * Resolves the launcher intent for the app's own package, builds that activity, and prints the
 * page it loaded, its rating bridge and the values the SDK's start stored. It then polls for the
 * SDK's settings reply, driving the main looper between checks, and prints what that reply left.
 * Nothing is asserted, so the printed lines are the result.
 */
package com.selrero.investorapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.notify.api.PushManager;
import stubs.VendorServer;

/**
 * The app's start under Robolectric (README): the launcher's intent resolved and its activity
 * started, then what it loaded printed. Run only when named: mvn test -Dtest=AppStart
 * The SDK's vendor hosts are answered by the stand-in server in stubs/ (started on first use).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A device has an Android id (the SDK's device id); Robolectric's has none.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1ec7ed0a1b2c3d");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher's component is loaded by name and narrowed to Activity; asSubclass throws
        // ClassCastException if that class is not an activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // The cast assumes the launcher activity is MainActivity, and webViewOf assumes the
        // WebView is the content frame's first child.
        WebView webView = MainActivityTest.webViewOf((MainActivity) activity);
        System.out.println("Started " + activity.getClass().getName());
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("JS bridge AppRatingBanner: " + shadowOf(webView).getJavascriptInterface("AppRatingBanner"));
        SharedPreferences prefs = activity.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        // A FirstCall key that was never written reads as true, so "first call done" prints false
        // until the SDK has stored it.
        System.out.println("SDK started: brand " + prefs.getInt("bid", 0) + ", first call done " + !prefs.getBoolean("FirstCall", true)
                + ", app launches " + prefs.getInt("app_launches", 0));
        // The settings request runs on the SDK's own threads: wait (bounded) for its reply.
        for (long end = System.currentTimeMillis() + 20_000; !PushManager.analyticsActive && System.currentTimeMillis() < end; ) {
            // Runs main-thread work posted by the SDK's threads, so a reply handled there can take
            // effect before the next check.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("Vendor server stand-in on 127.0.0.1:" + VendorServer.port() + ": settings reply applied "
                + PushManager.analyticsActive + ", push sender id " + prefs.getString("senderID", null));
    }
}
