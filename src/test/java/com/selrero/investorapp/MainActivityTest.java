/*
 * Builds MainActivity under Robolectric and checks what launching it leaves behind: the page
 * loaded in its WebView, the JavaScript bridge, the SDK's stored brand values, moving the task
 * back when asked, and the review request made through the bridge. Each test builds a fresh
 * activity. webViewOf is also used by AppStart to reach the same WebView.
 */
package com.selrero.investorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Depends on the WebView being the content frame's first child; any other first child makes
     * the cast throw.
     */
    static WebView webViewOf(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void launchLoadsThePageAndAttachesTheRatingBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        // The shadow records the last URL passed to the WebView without fetching it.
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AppRatingBanner"));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void launchStartsTheSdkWithTheBrandCredentials() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        // The default is true, so false shows the launch wrote the key.
        assertFalse(prefs.getBoolean("FirstCall", true));
        assertEquals(1001, prefs.getInt("bid", 0));
        assertEquals("inv-7f3a9c", prefs.getString("bid_e", null));
    }

    @Test
    public void startInBackgroundMovesTheTaskBack() {
        // With this extra set, launch is expected to move the task to the back.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("cdvStartInBackground", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void ratingBannerRequestsTheReviewFlowFromPlay() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        // The registered object must be the activity's nested bridge class, or the cast throws.
        MainActivity.AppRatingBanner bridge = (MainActivity.AppRatingBanner) shadowOf(webView).getJavascriptInterface("AppRatingBanner");
        bridge.showAppRatingBanner();
        // The request goes through the main looper; idling runs it, so its log lines exist before
        // the scan.
        ShadowLooper.idleMainLooper();
        // The Play Store can't be had here: the real library logs the request, then refuses it.
        List<String> messages = new ArrayList<>();
        // All messages are collected so that a failing assertion prints them.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) messages.add(item.msg);
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.contains("requestInAppReview (com.selrero.investorapp)")));
    }
}
