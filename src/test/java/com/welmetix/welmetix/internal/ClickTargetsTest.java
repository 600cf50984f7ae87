/*
 * Turns an FCM-style payload into a shown notification by running NVPushWorkManager's work
 * directly. It then fires the notification's PendingIntents as the system would and inspects what
 * NVClickHandler started, along with the side effects: click payload, in-app event, clipboard,
 * prefs, inbox list and stats. tap() chains show(), shown(), fire() and opened(), while payload()
 * and image() build inputs and are shared with other tests. setUp makes every AsyncTask run at
 * once on the calling thread. The inbox tests skip the push path and drive CarouselImageTask and
 * SliderImageTask against views directly.
 */
package com.welmetix.welmetix.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.push.NVPushWorkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import app.ad.NotificationEntry;
import app.network.LocalDataManager;
import app.notifications.NotificationListParser;
import app.notify.api.PushManager;
import app.notify.images.CarouselImageTask;
import app.notify.images.SliderImageTask;
import stubs.VendorServer;

/** Taps on a shown push: each target of NVClickHandler, started from the notification's PendingIntent. */
@RunWith(RobolectricTestRunner.class)
public class ClickTargetsTest {
    /**
     * These are static so the static helpers can share them, and setUp reassigns both before every
     * test.
     */
    static VendorServer server;
    static Application app;

    @Before
    public void setUp() {
        server = VendorServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks (downloads, stats, rating) run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A push payload as FCM hands it on: all values text. */
    public static JSONObject payload(String nid, String... kv) throws Exception {
        // Every value is a string, as FCM delivers it. The defaults give, for nid "4101", sid
        // "s4101" and title "T4101".
        JSONObject p = new JSONObject().put("nid", nid).put("sid", "s" + nid).put("type", "1").put("title", "T" + nid)
                .put("message", "M").put("tag", "").put("icon", "").put("channel", "");
        // kv is read as key and value pairs, and a later put replaces a default with the same key.
        // An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return p;
    }

    /** NVPushWorkManager does its work for the payload, as WorkManager runs it after an FCM message. */
    public static void show(JSONObject payload) {
        Data data = new Data.Builder().putString("nv_fcm_payload", payload.toString()).build();
        // Uses a random work id, no tags, run attempt 0 and a direct executor, and leaves the
        // remaining collaborators null.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), data, List.of(), new WorkerParameters.RuntimeExtras(), 0,
                Runnable::run, null, null, null, null);
        // doWork runs synchronously on the test thread; idling the main looper then runs anything
        // it posted there.
        new NVPushWorkManager(RuntimeEnvironment.getApplication(), params).doWork();
        ShadowLooper.idleMainLooper();
    }

    public static Notification shown(String tag, int id) {
        // A null tag finds untagged pushes. When no notification matches, the result is null,
        // which the tests assert after a click clears the push.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, id);
    }

    /** Fires the PendingIntent as the system would: its saved intent starts the activity or service. */
    public static Object fire(PendingIntent pi) {
        Intent intent = shadowOf(pi).getSavedIntent();
        try {
            // The target class is loaded from the saved intent's component so the matching
            // Robolectric controller can be built.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (shadowOf(pi).isActivityIntent()) {
                assertTrue(Activity.class.isAssignableFrom(type));
                // The activity is only created, so whatever it starts is recorded on its shadow
                // for opened() to read.
                return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).create().get();
            }
            assertTrue(shadowOf(pi).isServiceIntent());
            // A service intent is created and given one start command, as a service start would
            // be.
            return Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            // Wrapping the exception means callers need not declare ClassNotFoundException.
            throw new AssertionError(e);
        }
    }

    /** A PNG of this size served by the stand-in server; returns its URL. */
    public static String image(String name, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An ARGB_8888 bitmap of the requested size, compressed to PNG bytes.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return VendorServer.start().serveFile(name, out.toByteArray());
    }

    /** Idles the main looper until the condition holds (30 s at most), then once more for what it posted. */
    public static void await(BooleanSupplier condition) {
        // 1200 rounds of 25 ms parking give the 30-second limit, and the loop ends as soon as the
        // condition holds.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            LockSupport.parkNanos(25_000_000);
        }
        // Fails the test if the condition still doesn't hold after the last round.
        assertTrue(condition.getAsBoolean());
        ShadowLooper.idleMainLooper();
    }

    static Intent tap(JSONObject payload) throws Exception {
        show(payload);
        // The untagged push is looked up with its nid as the id, and its body must open an
        // activity, hence the cast.
        return opened((Activity) fire(shown(null, payload.getInt("nid")).contentIntent));
    }

    /** What the click handler opened, once it has finished. */
    static Intent opened(Activity handler) {
        // Idling for 200 ms of looper time also runs tasks the handler posted with a delay up to
        // that point.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(handler.isFinishing());
        // Returns null when the handler started nothing, as with an unknown target.
        return shadowOf(handler).getNextStartedActivity();
    }

    @Test
    public void appActivityWithActionParamsClickPayloadAndSideEffects() throws Exception {
        List<JSONObject> heard = new ArrayList<>();
        PushManager pm = PushManager.getInstance(app);
        // The listener collects each in-app event that the click raises.
        pm.setInAppListener(heard::add);
        NotificationEntry unread = new NotificationEntry();
        unread.notificationId = "4101";
        // A stored inbox entry with the same id lets the test see the click remove it from the
        // list.
        new LocalDataManager(app).saveList(new ArrayList<>(List.of(unread)), "PushNotificationLists");
        String statsUrl = "https://analytics.sdkvendor.example/push/stats";

        // In actionParams, d "2" yields a String extra and d "1" an int extra, as the fund and qty
        // asserts show. ap becomes the click payload's parameterIndex.
        Intent opened = tap(payload("4101", "target", "0", "url", "com.selrero.investorapp.MainActivity",
                "actionParams", "[{\"k\":\"fund\",\"v\":\"F12\",\"d\":\"2\",\"ap\":\"default\"},{\"k\":\"qty\",\"v\":\"3\",\"d\":\"1\",\"ap\":\"default\"}]",
                "actionExtra", "{\"copy\":\"CODE42\"}", "journeyInfo", "j-77", "stats_url", statsUrl));

        assertEquals("com.selrero.investorapp.MainActivity", opened.getComponent().getClassName());
        assertEquals("F12", opened.getStringExtra("fund"));
        assertEquals(3, opened.getIntExtra("qty", 0));
        assertEquals("push", opened.getStringExtra("nv_type"));
        JSONObject click = pm.getClickPayload();
        assertEquals("push", click.getString("type"));
        assertEquals("F12", click.getJSONObject("parameters").getString("fund"));
        assertEquals("default", click.getString("parameterIndex"));
        // getClickPayload hands the payload out once, and a second read returns null.
        assertNull(pm.getClickPayload());
        assertEquals(1, heard.size());
        assertEquals("Push_Clicked", heard.get(0).getString("eventName"));
        assertEquals(3, heard.get(0).getJSONObject("attributes").getJSONObject("action_params").getInt("qty"));

        // The copy value of actionExtra is put on the clipboard and journeyInfo is saved to prefs.
        // The badge count is reset to 0 and the shown push is cancelled.
        assertEquals("CODE42", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        SharedPreferences prefs = app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        assertEquals("j-77", prefs.getString("nv_journeyInfo", null));
        assertEquals(0, prefs.getInt("badge_count", -1));
        assertTrue(new LocalDataManager(app).loadPushNotifications().isEmpty());
        assertNull(shown(null, 4101));
        // The clicks stat records clickType "0" for a body tap and is sent to the path of the
        // payload's stats_url.
        Map<String, String> stat = server.stats().stream().filter(s -> "clicks".equals(s.get("statsType"))).findFirst().get();
        assertEquals("4101", stat.get("nid"));
        assertEquals("0", stat.get("clickType"));
        assertEquals("/push/stats", stat.get("path"));
    }

    @Test
    public void appActivityWithoutActionParamsStillSavesTheClickPayload() throws Exception {
        PushManager pm = PushManager.getInstance(app);
        tap(payload("4109", "target", "0", "url", "com.selrero.investorapp.MainActivity"));
        JSONObject click = pm.getClickPayload();
        assertEquals("push", click.getString("type"));
        // Without actionParams the click payload is still saved, with an empty parameterIndex.
        assertEquals("", click.getString("parameterIndex"));
    }

    @Test
    public void eachTargetOpensItsIntent() throws Exception {
        // Target 1 views the URL, target 3 wraps an ACTION_SEND of the url text in a chooser, and
        // target 4 dials the url as a tel: URI.
        Intent opened = tap(payload("4102", "target", "1", "url", "https://www.selrero.example/offer"));
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.selrero.example/offer", opened.getDataString());
        Intent chooser = tap(payload("4104", "target", "3", "url", "Look at this fund"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at this fund", send.getStringExtra(Intent.EXTRA_TEXT));
        Intent dial = tap(payload("4105", "target", "4", "url", "+911234"));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+911234", dial.getDataString());
        // An unknown target opens nothing, yet the handler still finishes and the push is cleared.
        assertNull(tap(payload("4108", "target", "9", "url", "x")));
        assertNull(shown(null, 4108));
    }

    @Test
    public void appTargetOpensTheAppOrElseItsStorePage() throws Exception {
        // Body and button of one push, their PendingIntents built in the same millisecond.
        show(payload("4103", "target", "2", "url", "com.other.missing",
                "btnTitleOne", "Open", "btnTargetOne", "2", "btnUrlOne", app.getPackageName()));
        // The body names a package that isn't installed, so it opens that package's store page.
        // The button names this app's own package and opens the activity asserted below. The
        // button is fired first, so each assert checks that its PendingIntent kept its own saved
        // intent.
        Notification n = shown(null, 4103);
        Intent own = opened((Activity) fire(n.actions[0].actionIntent));
        assertEquals("market://details?id=com.other.missing", opened((Activity) fire(n.contentIntent)).getDataString());
        assertEquals("com.selrero.investorapp.MainActivity", own.getComponent().getClassName());
    }

    @Test
    public void inboxCarouselTapOpensItsTargetAndCountsOncePerPush() throws Exception {
        PushManager.getInstance(app);
        NotificationsListDetails row = new NotificationsListDetails();
        row.notificationId = "4107";
        row.actionParams = new JSONArray();
        // One carousel slide, whose target 1 opens the URL given at the same index of
        // carouselTargetValues.
        row.carouselImageUrls = new ArrayList<>(List.of(image("i1.png", 4, 4)));
        row.carouselTargets = new ArrayList<>(List.of("1"));
        row.carouselTargetValues = new ArrayList<>(List.of("https://www.selrero.example/fund"));
        ImageView carousel = new ImageView(app);
        // Index 0 selects the first row. The task loads that row's image into the ImageView, and
        // from then on the view's clicks start NVClickHandler.
        new CarouselImageTask(carousel, 0, new Button(app), new Button(app), null, new RelativeLayout(app), new ArrayList<>(List.of(row)))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        ShadowLooper.idleMainLooper();
        // Each of the two taps starts NVClickHandler with the slide's URL, yet only one
        // inbox_click stat is sent for the push.
        for (int tap = 0; tap < 2; tap++) {
            carousel.performClick();
            // The click starts NVClickHandler through the application, so its intent is read from
            // the application's shadow and the handler is built from it.
            Activity handler = Robolectric.buildActivity(NVClickHandler.class, shadowOf(app).getNextStartedActivity()).create().get();
            assertEquals("https://www.selrero.example/fund", shadowOf(handler).getNextStartedActivity().getDataString());
        }
        assertEquals(1, server.stats().stream().filter(s -> "inbox_click".equals(s.get("statsType")) && "4107".equals(s.get("nid"))).count());
    }

    @Test
    public void inboxCarouselAndSliderTapsAfterAFailedImageOpenTheShownImagesTarget() throws Exception {
        PushManager.getInstance(app);
        // Nothing is served at the first item's image URL, so its download fails; the second is
        // served by image().
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("d", "https://mobile.sdkvendor.example/img/gone.png").put("k", "1").put("v", "https://www.selrero.example/gone"))
                .put(new JSONObject().put("d", image("i2.png", 4, 4)).put("k", "1").put("v", "https://www.selrero.example/shown"));
        NotificationListParser parser = new NotificationListParser(app);
        ImageView carousel = new ImageView(app), slider = new ImageView(app);
        // The same two items are parsed as type 6 for the carousel task and as type 3 for the
        // slider task.
        new CarouselImageTask(carousel, 0, new Button(app), new Button(app), null, new RelativeLayout(app),
                new ArrayList<>(List.of(parser.parseItem(payload("4109", "type", "6").put("crousel", items)))))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        new SliderImageTask(slider, 0, new LinearLayout(app), new LinearLayout(app), null, new RelativeLayout(app),
                new ArrayList<>(List.of(parser.parseItem(payload("4110", "type", "3").put("crousel", items)))))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        ShadowLooper.idleMainLooper();
        // After the first image fails, each view shows the second, and a tap opens that image's
        // target rather than the failed one's.
        for (ImageView tapped : List.of(carousel, slider)) {
            tapped.performClick();
            Activity handler = Robolectric.buildActivity(NVClickHandler.class, shadowOf(app).getNextStartedActivity()).create().get();
            assertEquals("https://www.selrero.example/shown", shadowOf(handler).getNextStartedActivity().getDataString());
        }
    }
}
