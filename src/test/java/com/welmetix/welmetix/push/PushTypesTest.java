/*
 * Sends pushes through the app's entry points into the SDK and checks what the device would show.
 * Most tests build an FCM data message and pass it to NVFirebaseMessagingService, which hands the
 * push to WorkManager jobs tagged with NVPushWorkManager's name. Others use
 * PushManager.handlePushPayload or PushIntentService. Posting happens off the test thread, so
 * shown() and awaitWork() poll until the notification or the finished work appears. The test then
 * checks the notification's extras and RemoteViews, the "WelmeTix" preferences, and the stats the
 * VendorServer stub received. setUp and endProcess act out a process start and end, so WorkManager
 * is initialised fresh for every test.
 */
package com.welmetix.welmetix.push;

import static com.welmetix.welmetix.internal.ClickTargetsTest.await;
import static com.welmetix.welmetix.internal.ClickTargetsTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;
import com.welmetix.welmetix.NVFirebaseMessagingService;
import com.welmetix.welmetix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import app.autostart.NotificationChannelManager;
import app.notify.api.PushManager;
import stubs.VendorServer;

/** Pushes by type: an FCM data message into the app's service, WorkManager, the worker, the shown notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTypesTest {
    /**
     * JUnit builds a new instance per test, so these fields are re-read each time, and reset in
     * setUp clears the stub's earlier records.
     */
    final VendorServer server = VendorServer.start();
    final Application ctx = RuntimeEnvironment.getApplication();
    final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        server.reset();
        // Clears statics left by an earlier test class before this test starts its own process.
        endProcess();
        // What the device does at process start: the app's process is named after its package, and the manifest's
        // providers are created, androidx.startup's among them, which initialises WorkManager.
        ctx.getApplicationInfo().processName = ctx.getPackageName();
        // Acquiring the client creates the startup provider, which initialises WorkManager;
        // closing the client only releases it.
        ctx.getContentResolver().acquireContentProviderClient(ctx.getPackageName() + ".androidx-startup").close();
    }

    /**
     * Sets a static field to null; the null target in set() works only for static fields.
     */
    static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** An FCM data message as the FCM library hands it to the app's messaging service. */
    void receive(String... keyValues) {
        // "from" and a message id are the fields an FCM message carries; nanoTime gives each call
        // a fresh id.
        Bundle data = new Bundle();
        data.putString("from", "123456789");
        data.putString("google.message_id", "0:" + System.nanoTime());
        // Arguments are key/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        // A new service instance is set up for every message.
        Robolectric.setupService(NVFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * The same pairs placed as string extras, the form the host-facing entry points take.
     */
    static Intent payload(String... keyValues) {
        Intent intent = new Intent();
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        return intent;
    }

    /** The notification posted under this id once it passes the check. */
    Notification shown(int id, Predicate<Notification> check) {
        // A one-element array lets the lambda store its match; a later matching entry overwrites
        // an earlier one.
        Notification[] found = new Notification[1];
        await(() -> {
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                if (sbn.getId() == id && check.test(sbn.getNotification())) found[0] = sbn.getNotification();
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Accepts the first posting with this id, whatever its content.
     */
    Notification shown(int id) {
        return shown(id, n -> true);
    }

    /** Waits until every push work enqueued so far has finished. */
    void awaitWork() {
        await(() -> {
            try {
                // allMatch is true for an empty list, so with nothing enqueued yet this returns at
                // once; call it only after receive has enqueued.
                return WorkManager.getInstance(ctx).getWorkInfosByTag(NVPushWorkManager.class.getName()).get()
                        .stream().allMatch(w -> w.getState().isFinished());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    View inflate(RemoteViews views) {
        return views.apply(ctx, new FrameLayout(ctx));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Notification extras hold the picture as Object, hence the cast.
     */
    static int width(Object bitmap) {
        return ((Bitmap) bitmap).getWidth();
    }

    SharedPreferences prefs() {
        return ctx.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
    }

    /** WorkManager's and androidx.startup's static instances would otherwise outlive the test's app. */
    @After
    public void endProcess() throws Exception {
        // Both WorkManager statics and androidx.startup's instance must be null, or the next test
        // reuses objects bound to this test's application.
        clear(WorkManagerImpl.class, "sDefaultInstance");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(AppInitializer.class, "sInstance");
    }

    @Test
    public void standardPushShowsTitleButtonAndIconAndCountsTheView() throws Exception {
        String icon = image("icon.png", 7, 5);
        receive("type", "1", "nid", "101", "sid", "9", "title", "Hello", "message", "World", "icon", icon,
                "btnTitleOne", "Open", "btnUrlOne", "https://x.example/a",
                "stats_url", "https://analytics.sdkvendor.example/push/stats");
        // The notification can be posted before its icon arrives; the predicate waits for the
        // 7-pixel-wide icon.
        Notification n = shown(101, x -> x.getLargeIcon() != null && x.getLargeIcon().getBitmap().getWidth() == 7);
        // On a device FCM's broadcast reaches firebase-messaging's receiver, which hands the message to the service.
        assertEquals("com.google.firebase.iid.FirebaseInstanceIdReceiver", ctx.getPackageManager().queryBroadcastReceivers(
                new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(ctx.getPackageName()), 0).get(0).activityInfo.name);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("general_notification", n.getChannelId());
        assertEquals(R.drawable.sm_push_logo, n.getSmallIcon().getResId());
        assertEquals("Open", n.actions[0].title.toString());
        assertNotNull(n.contentIntent);

        // Stats are sent asynchronously, so the test waits for the first one.
        await(() -> !server.stats().isEmpty());
        assertEquals("analytics.sdkvendor.example", server.stats().get(0).get("host"));
        assertEquals("views", server.stats().get(0).get("statsType"));
        assertEquals("101", server.stats().get(0).get("nid"));
        assertEquals(1, prefs().getInt("badge_count", 0));
        assertNotNull(prefs().getString("nvLastPushRecTime", null));
        // The viewed list holds nids as quoted JSON strings.
        assertTrue(prefs().getString("nv_viewed_push_nid_list", "").contains("\"101\""));
        Intent badge = shadowOf(ctx).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
        assertEquals(1, badge.getIntExtra("badge_count", 0));
    }

    @Test
    public void bigPicturePushShowsTheDownloadedPicture() throws Exception {
        receive("type", "2", "nid", "201", "title", "Big", "message", "Picture", "bigUrl", image("big.png", 9, 4));
        Notification n = shown(201, x -> x.extras.get(Notification.EXTRA_PICTURE) != null);
        // The picture was made 9 pixels wide, so width 9 proves it is the downloaded one.
        assertEquals(9, width(n.extras.get(Notification.EXTRA_PICTURE)));
        assertEquals("Big", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void carouselPushesSaveTheImagesAndShowTheirArrows() throws Exception {
        String items = "[{\"d\":\"" + image("c1.png", 6, 3) + "\",\"k\":\"1\",\"v\":\"https://x.example/1\"},"
                + "{\"d\":\"" + image("c2.png", 6, 3) + "\",\"k\":\"1\",\"v\":\"https://x.example/2\"}]";
        // monoIcon names no drawable, and the small icon falls back to sm_push_logo.
        receive("type", "6", "nid", "301", "title", "Slides", "message", "Swipe", "crousel", items, "monoIcon", "no_such_drawable");
        receive("type", "3", "nid", "302", "title", "Slides", "message", "Swipe", "crousel", items);
        Notification six = shown(301);
        View sixView = inflate(six.contentView);
        View threeView = inflate(shown(302).contentView);
        assertEquals(R.layout.nv_carousel_push_layout, six.contentView.getLayoutId());
        assertEquals(R.drawable.sm_push_logo, six.getSmallIcon().getResId());
        // Saved images are named from the nid and the item's 1-based index.
        assertTrue(new File(ctx.getDir("CrouselFolder", Context.MODE_PRIVATE), "image_301_1.png").exists());
        // On the first item previous is hidden and next shown; the type 3 carousel shows no next
        // arrow.
        assertEquals(View.GONE, sixView.findViewById(R.id.nv_carouselPrevious).getVisibility());
        assertEquals(View.VISIBLE, sixView.findViewById(R.id.nv_carouselNext).getVisibility());
        assertEquals(View.GONE, threeView.findViewById(R.id.nv_carouselNext).getVisibility());
    }

    @Test
    public void modalAndSilentPushesShowNothing() throws Exception {
        receive("type", "4", "nid", "401", "title", "Modal", "message", "M");
        awaitWork();
        receive("type", "1", "nid", "402", "title", "Silent", "message", "S", "isSilent", "1");
        awaitWork();
        await(() -> !server.stats().isEmpty());
        // Flushes posted main-thread work, so any late notification would appear before the count
        // is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, nm.getActiveNotifications().length);
        // Only the modal push sends a view stat; the silent one sends none, yet both raise
        // badge_count, giving 2.
        assertEquals(1, server.stats().size());
        assertEquals("401", server.stats().get(0).get("nid"));
        assertEquals(2, prefs().getInt("badge_count", 0));
    }

    @Test
    public void scheduledPushIsShownWhenItsAlarmFires() throws Exception {
        long before = System.currentTimeMillis();
        // "time" of 60 delays the push by 60 seconds, so the alarm is set at least 60000 ms after
        // the start.
        receive("type", "1", "nid", "501", "title", "Later", "message", "L", "time", "60");
        awaitWork();
        assertEquals(0, nm.getActiveNotifications().length);
        // The badge is untouched until the scheduled push is actually shown.
        assertFalse(prefs().contains("badge_count"));
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                        .equals(ScheduledPushReceiver.class.getName())).findFirst().get();
        assertTrue(alarm.triggerAtTime >= before + 60000);
        // Sending the alarm's PendingIntent runs ScheduledPushReceiver, as the alarm would.
        alarm.operation.send();
        assertEquals("Later", shown(501).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void gifPushCyclesItsFrames() throws Exception {
        // Frame widths of 3 and 4 tell which frame is on screen.
        String frames = "[{\"d\":\"" + image("f1.png", 3, 3) + "\"},{\"d\":\"" + image("f2.png", 4, 4) + "\"}]";
        receive("type", "5", "nid", "601", "title", "Gif", "message", "G", "crousel", frames);
        Notification first = shown(601);
        assertEquals(3, width(first.extras.get(Notification.EXTRA_PICTURE)));
        assertEquals("Close", first.actions[first.actions.length - 1].title.toString());
        assertNotNull(first.deleteIntent);
        // 800 ms of looper time is enough for the cycle to show frame 2.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals(4, width(shown(601).extras.get(Notification.EXTRA_PICTURE)));
    }

    @Test
    public void customRichPushUsesItsLayout() throws Exception {
        receive("type", "7", "nid", "701", "title", "Rich", "message", "Custom", "bigUrl", image("r.png", 8, 8));
        Notification n = shown(701);
        assertEquals(R.layout.nv_custom_sp_1, n.contentView.getLayoutId());
        View view = inflate(n.contentView);
        assertEquals("Rich", text(view, R.id.nv_title));
        assertEquals("Custom", text(view, R.id.nv_msg));
    }

    @Test
    public void customRichPushWithATextIdShowsNothingAndTheAppRunsOn() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // its picture comes within the push's work
        receive("type", "7", "nid", "rich-702", "title", "Rich", "message", "Custom", "bigUrl", image("r2.png", 8, 8));
        awaitWork();
        // Built with its picture, then with the app icon: the id, not a number, is refused in both steps.
        ShadowLooper.idleMainLooper();
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void stickyPushShowsItsIconBar() throws Exception {
        // Two slots fill layoutOne and layoutTwo and leave layoutThree hidden; crossButton "1"
        // shows the close control layoutFive.
        String slots = "{\"crossButton\":\"1\",\"sticky_push\":[{\"t\":\"Funds\",\"v\":\"https://x.example/f\",\"k\":\"1\",\"d\":\""
                + image("s1.png", 6, 6) + "\"},{\"t\":\"SIP\",\"v\":\"https://x.example/s\",\"k\":\"1\",\"d\":\"" + image("s2.png", 6, 6) + "\"}]}";
        receive("type", "11", "nid", "1101", "title", "Bar", "message", "B", "icon", image("logo.png", 6, 6), "crousel", slots);
        Notification n = shown(NVPushWorkManager.stickyNotificationId);
        assertEquals(R.layout.nv_sticky_push_layout, n.contentView.getLayoutId());
        assertEquals(R.drawable.small, n.getSmallIcon().getResId());
        // The ongoing flag keeps the sticky bar from being swiped away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View view = inflate(n.contentView);
        assertEquals("Funds", text(view, R.id.tv1));
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutTwo).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.layoutThree).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutFive).getVisibility());
    }

    @Test
    public void timerPushCountsDownThenShowsItsAlternateText() throws Exception {
        // A 20-second threshold, a red message colour and the title to show when the timer ends.
        String timer = "[{\"k\":\"nv_timer_threshold\",\"v\":\"20\"},{\"k\":\"nv_msg_clr\",\"v\":\"#FF0000\"},"
                + "{\"k\":\"nv_title_alt\",\"v\":\"Ended\"}]";
        receive("type", "13", "nid", "1301", "title", "Hurry", "message", "Offer ends", "crousel", timer);
        receive("type", "13", "nid", "1302", "title", "Hurry", "message", "Offer ends", "crousel", timer,
                "bigUrl", image("t.png", 5, 3));
        // Waits for the expanded timer view of the push with a picture before inspecting the plain
        // one.
        shown(1302, x -> x.bigContentView != null);
        Notification n = shown(1301);
        assertEquals(R.layout.nv_timer_push_coll, n.contentView.getLayoutId());
        assertEquals(R.layout.nv_timer_push_exp, n.bigContentView.getLayoutId());
        TextView message = inflate(n.bigContentView).findViewById(R.id.msg);
        assertEquals("Offer ends", message.getText().toString());
        // "#FF0000" is parsed to opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, message.getCurrentTextColor());
        // 21 seconds is past the 20-second threshold, so both timers end.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        // When the timer ends: shown again as a plain push, or as a rich one when it had a picture.
        Notification plain = shown(1301, x -> "Ended".equals(x.extras.getString(Notification.EXTRA_TITLE)));
        // A null contentView means the reposted push uses the standard template, not the timer
        // layout.
        assertNull(plain.contentView);
        Notification rich = shown(1302, x -> "Ended".equals(x.extras.getString(Notification.EXTRA_TITLE)));
        assertEquals(5, width(rich.extras.get(Notification.EXTRA_PICTURE)));
    }

    @Test
    public void hostHandedPayloadsAreShownTheSameWay() throws Exception {
        // Payloads handed over by the host go through the same building path as FCM messages.
        PushManager.getInstance(ctx).handlePushPayload(payload("type", "1", "nid", "1401", "title", "From host", "message", "H"));
        assertEquals("From host", shown(1401).extras.getString(Notification.EXTRA_TITLE));
        // PushIntentService as the system runs a JobIntentService: created, then handed the work's intent.
        Robolectric.buildService(PushIntentService.class).create().get()
                .onHandleWork(payload("type", "1", "nid", "1402", "title", "Queued", "message", "Q"));
        assertEquals("Queued", shown(1402).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void queuedPushKeepsItsOwnIconStepWhenTheNextIsHandledFirst() throws Exception {
        // The service handles the next push before the main looper runs the first one's icon step.
        PushIntentService service = Robolectric.buildService(PushIntentService.class).create().get();
        service.onHandleWork(payload("type", "1", "nid", "1403", "title", "First", "message", "A", "icon", image("q.png", 7, 5)));
        service.onHandleWork(payload("type", "1", "nid", "1404", "title", "Second", "message", "B"));
        // The first push's icon step must repost it with its own 7-pixel icon, not the second
        // push's data.
        Notification first = shown(1403, x -> x.getLargeIcon() != null && x.getLargeIcon().getBitmap().getWidth() == 7);
        assertEquals("First", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Second", shown(1404).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void channelApiAndPayloadChannel() throws Exception {
        PushManager manager = PushManager.getInstance(ctx);
        // setAttribute creates the group "promo", which setTags then attaches the "offers" channel
        // to.
        manager.setAttribute("promo", "Promotions");
        NotificationChannelManager.ChannelConfig config = new NotificationChannelManager.ChannelConfig();
        config.setChannelId("offers");
        config.setChannelName("Offers");
        config.setImportance(NotificationManager.IMPORTANCE_HIGH);
        config.groupId = "promo";
        manager.setTags(Collections.singleton(config));
        assertEquals("promo", nm.getNotificationChannel("offers").getGroup());

        // The payload's "channel" holds a JSON object whose "client" value is itself a JSON string
        // naming the channel id.
        receive("type", "1", "nid", "1501", "title", "Offer", "message", "O", "channel", "{\"client\":\"{\\\"id\\\":\\\"offers\\\"}\"}");
        assertEquals("offers", shown(1501).getChannelId());

        // removeAttribute deletes a channel by id, and removeTag deletes a group by id.
        manager.removeAttribute("offers");
        assertNull(nm.getNotificationChannel("offers"));
        manager.removeTag("promo");
        assertTrue(nm.getNotificationChannelGroups().stream().noneMatch(g -> g.getId().equals("promo")));
    }
}
