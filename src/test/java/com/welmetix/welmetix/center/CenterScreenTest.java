/*
 * Drives the notification center end to end under Robolectric. Each test puts pushes on the local
 * server for one subscription, opens the center through the SDK, and checks the rows, tabs,
 * badges, stored deletions and the stats the server receives. setUp writes the values the SDK's
 * start would have stored and clears static lists that outlive an activity, so each test starts
 * from the same state. The SDK fetches on its own threads, so every check that depends on a reply
 * goes through waitFor, which advances the main looper while it polls.
 */
package com.welmetix.welmetix.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.notifications.NotificationListAdapter.NotificationViewHolder;
import app.notify.api.PushManager;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.NVClickHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.VendorServer;

/** The notification center as the app opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CenterScreenTest {
    /**
     * The same id is stored as the device's push subscription and used as the server's key for
     * pushes, which lets the server answer the device's requests with the pushes a test added.
     */
    static final String SUB = "sub-7";
    VendorServer server;
    Application app;
    SharedPreferences prefs;

    /**
     * The server is reset before each test so pushes, stats and requests from earlier tests are
     * not counted. commit writes synchronously, so the stored values are in place before the SDK
     * reads them.
     */
    @Before
    public void setUp() {
        server = VendorServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        // What the SDK's start left: the brand, the device id and the push subscription.
        prefs.edit().putString("GCM_Registration_ID", SUB).putString("ANDROID_ID", "dev-7")
                .putInt("bid", 1001).putString("bid_e", "inv-7f3a9c").commit();
        // Both fields are static and outlive the activity; left set, they would carry the previous
        // test's list into this one.
        PushManager.notificationIds = null;
        NotificationsListActivity.notifications = null;
    }

    /**
     * Polls for up to 20 seconds and fails the test on timeout. Each round moves the main looper's
     * clock 20 ms, which runs delayed posts, then sleeps 5 ms so the SDK's own threads get time.
     * An interrupt is rethrown unchecked.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not reached");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Builds a default text push, then applies the extra key/value pairs over it. For example,
     * push("r2", "Image", "type", "2") replaces type "1" with "2". The map is copied into a
     * HashMap because Map.of is immutable. An odd number of extras throws
     * ArrayIndexOutOfBoundsException, and a key that is not a String throws ClassCastException.
     */
    static Map<String, Object> push(String nid, String title, Object... more) {
        Map<String, Object> m = new HashMap<>(Map.of("nid", nid, "title", title, "message", "about " + title, "type", "1"));
        for (int i = 0; i < more.length; i += 2) m.put((String) more[i], more[i + 1]);
        return m;
    }

    /**
     * The SDK call only starts an activity intent. That intent is taken from the application's
     * queue of started activities, and the activity is built from it so it sees the extras the SDK
     * set. A null config takes the plain entry point.
     */
    NotificationsListActivity open(int dismiss, NVCenterStyleConfig config) {
        if (config == null) PushManager.getInstance(app).openNotificationCenter(dismiss);
        else PushManager.getInstance(app).openNotificationCenterWithConfig(dismiss, config);
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(NotificationsListActivity.class, started).setup().get();
    }

    /**
     * Depth-first, in child order. isShown also requires every ancestor to be visible, so rows on
     * hidden parts of the screen are skipped. With View.NO_ID it collects every shown view that
     * has no id.
     */
    static List<View> views(View v, int id, List<View> out) {
        if (v.getId() == id && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), id, out);
        return out;
    }

    /**
     * The titles come out in traversal order, so rows on tab pages that sit side by side are
     * listed page by page.
     */
    static List<String> titles(NotificationsListActivity a) {
        List<String> out = new ArrayList<>();
        for (View v : views(a.rootLayout, R.id.nv_row_titleTV, new ArrayList<>())) out.add(((TextView) v).getText().toString());
        return out;
    }

    /**
     * Scrolling and then idling 50 ms lets the list lay out and bind the position.
     * findViewHolderForAdapterPosition returns null for a position that has not been laid out.
     */
    static NotificationViewHolder row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return (NotificationViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listIsTheServersAndTheDevicesPushesLessTheDeletedOnes() {
        server.addPush(SUB, push("n1", "One"));
        server.addPush(SUB, push("n2", "Two", "send_time", "2024-01-01 10:00:00"));
        server.addPush(SUB, push("n3", "Three", "send_time", "2024-01-02 10:00:00"));
        // Deleted earlier, newest first: n3 before it was sent again, n2 after it was sent.
        prefs.edit().putString("nv_removed_notifications", "[{\"nv_stored_nid\":\"n3\",\"nv_stored_time\":\"2024-01-01 10:10:00\"},"
                + "{\"nv_stored_nid\":\"n2\",\"nv_stored_time\":\"2024-01-01 10:05:00\"}]").commit();
        // Marks n1 as once shown as a notification, which is why n1 also appears under
        // inbox_push_view below.
        new ViewedPushStore(app).markViewed("n1"); // shown as a notification when it came

        NotificationsListActivity first = open(0, null);
        waitFor(() -> titles(first).size() == 2);
        // n2 stays hidden because its deletion is later than its send time. n3 shows because its
        // send time is later than its deletion.
        assertEquals(List.of("One", "Three"), titles(first));
        // Only n3's deletion entry is dropped from storage, because that push came back. n2's
        // entry is kept and still hides it.
        assertEquals("[{\"nv_stored_nid\":\"n2\",\"nv_stored_time\":\"2024-01-01 10:05:00\"}]", prefs.getString("nv_removed_notifications", null));
        // The rows shown are reported as viewed in the inbox, those once shown as a push also so.
        waitFor(() -> server.stats().size() == 2);
        Map<String, String> seen = new HashMap<>();
        server.stats().forEach(s -> seen.put(s.get("statsType"), s.get("nid")));
        // Keyed by statsType: inbox_view joins every shown id with "-", so "n1-n3", while
        // inbox_push_view names only n1. A repeated statsType would overwrite its earlier entry in
        // this map.
        assertEquals(Map.of("inbox_push_view", "n1", "inbox_view", "n1-n3"), seen);

        // Without a new session or push the next open shows what the device stored, asking nothing.
        server.addPush(SUB, push("n4", "Four"));
        NotificationsListActivity second = open(0, null);
        // n4 is missing here, which shows the second open used the stored list.
        assertEquals(List.of("One", "Three"), titles(second));
        // After one the stored rows show at once, then the server's answer takes their place.
        prefs.edit().putBoolean("hitNotificationsApi", true).commit();
        NotificationsListActivity third = open(0, null);
        waitFor(() -> titles(third).contains("Four"));
        // The stored rows are kept in order and the fetched n4 is appended.
        assertEquals(List.of("One", "Three", "Four"), titles(third));
        // Exactly one list is shown, so the server's answer replaced the stored rows rather than
        // adding a second list.
        assertEquals(1, views(third.rootLayout, R.id.nv_recycler_view, new ArrayList<>()).size());
        // Two fetches for this subscription came from the first and third opens; the second open
        // sent none.
        assertEquals(2, server.requests().stream().filter(r -> r.get("path").equals("/mobile/api/notifications")
                && SUB.equals(r.get("subscriptionId"))).count());
    }

    @Test
    public void aRefusedFetchKeepsTheStoredList() {
        server.addPush(SUB, push("f1", "Kept"));
        NotificationsListActivity first = open(0, null);
        waitFor(() -> titles(first).size() == 1);
        // The brand's key on the server no longer matches the app's, so the server refuses the
        // app's requests.
        server.brand("1001").put("key", "rotated"); // the server now refuses the app's requests
        // hitNotificationsApi makes the next open fetch. Removing the open date lets the test wait
        // for it to be written again as the sign that the open's work has finished.
        prefs.edit().putBoolean("hitNotificationsApi", true).remove("nv_centerOpenDate").commit();
        NotificationsListActivity second = open(0, null);
        waitFor(() -> prefs.contains("nv_centerOpenDate"));
        // Runs any UI update posted after the key was written, so the comparison sees the final
        // list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(List.of("Kept"), titles(second));
        // The failed fetch leaves the stored push file in place.
        assertTrue(app.getFileStreamPath("nv_push_notifications.txt").exists());
    }

    @Test
    public void noPushesShowTheEmptyView() {
        NotificationsListActivity a = open(0, null);
        // Two children: the bar and the empty view, with no list.
        waitFor(() -> a.rootLayout.getChildCount() == 2);
        assertTrue(views(a.rootLayout, R.id.nv_recycler_view, new ArrayList<>()).isEmpty());
        assertTrue(shadowOf(a.rootLayout).innerText().contains("No New Notifications!"));
        // The picture is the second child of the empty view's first child. A change to that
        // layout's order breaks this path.
        ImageView picture = (ImageView) ((ViewGroup) ((ViewGroup) a.rootLayout.getChildAt(1)).getChildAt(0)).getChildAt(1);
        assertNotNull(picture.getDrawable());
        // The bar's title and close button show on it.
        ViewGroup bar = (ViewGroup) a.rootLayout.getChildAt(0);
        int barColor = ((ColorDrawable) bar.getBackground()).getColor();
        assertNotEquals(barColor, ((TextView) bar.getChildAt(0)).getCurrentTextColor());
        // The close icon is not tinted with the bar's own colour, which would make it invisible
        // against the bar.
        assertNotEquals(new PorterDuffColorFilter(barColor, PorterDuff.Mode.SRC_ATOP), ((ImageView) bar.getChildAt(1)).getColorFilter());
    }

    @Test
    public void rowsShowByPushTypeAndTheCouponIsCopied() throws Exception {
        // Relative path, so the test must run with the module root as its working directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/empty.png"));
        // Each served file returns the address the pushes below use as an image.
        String i1 = server.serveFile("a.png", png), i2 = server.serveFile("b.png", png), i3 = server.serveFile("c.png", png);
        List<Map<String, String>> three = List.of(Map.of("d", i1, "k", "1", "v", "https://p/1"),
                Map.of("d", i2, "k", "1", "v", "https://p/2"), Map.of("d", i3, "k", "1", "v", "https://p/3"));
        server.addPush(SUB, push("r1", "Text"));
        server.addPush(SUB, push("r2", "Image", "type", "2", "bigUrl", i1));
        // Type "2" takes one big image. Types "3", "5" and "6" each take the three-entry list
        // under crousel.
        server.addPush(SUB, push("r3", "Slider", "type", "3", "crousel", three));
        server.addPush(SUB, push("r4", "Gif", "type", "5", "crousel", three));
        server.addPush(SUB, push("r5", "Carousel", "type", "6", "crousel", three));
        server.addPush(SUB, push("r6", "Buttons", "btnTitleOne", "Buy", "btnUrlOne", "https://b", "btnTitleTwo", "Later", "btnUrlTwo", "https://l"));
        server.addPush(SUB, push("r7", "Coupon", "actionExtra", "SAVE10"));
        NotificationsListActivity a = open(0, null);
        // The adapter is static, so it is checked for null until the center has built it.
        waitFor(() -> NotificationsListActivity.adapter != null && NotificationsListActivity.adapter.getItemCount() == 7);
        RecyclerView rv = a.findViewById(R.id.nv_recycler_view);
        // Scrolling to each row binds it once, so every row's images are requested.
        for (int i = 0; i < 7; i++) row(rv, i);
        List<NotificationsListDetails> list = NotificationsListActivity.notifications;
        // The images load off the main thread; the wait covers each rich row's data before any row
        // is checked.
        waitFor(() -> list.get(1).richImageBitmap != null && list.get(2).sliderBitmaps != null
                && list.get(3).loadingAnimation != null && list.get(4).carouselBitmaps != null);

        assertEquals(View.GONE, row(rv, 0).richLayout.getVisibility());
        assertNotNull(list.get(0).iconBitmap); // the app icon, for a row without its own
        assertNotNull(row(rv, 1).richImageView.getDrawable());
        NotificationViewHolder slider = row(rv, 2);
        assertEquals("Previous", slider.firstButtonText.getText().toString());
        assertEquals("Next", slider.secondButtonText.getText().toString());
        assertNotNull(slider.richImageView.getDrawable());
        assertEquals(View.VISIBLE, row(rv, 3).n_gifLayout.getVisibility());
        // One frame for each of the three entries.
        assertEquals(3, list.get(3).loadingAnimation.getNumberOfFrames());
        NotificationViewHolder carousel = row(rv, 4);
        assertEquals(View.VISIBLE, carousel.n_nextButton.getVisibility());
        assertNotNull(carousel.richImageView.getDrawable());
        NotificationViewHolder buttons = row(rv, 5);
        assertTrue(buttons.actionButtonsLayout.isShown());
        assertEquals("Buy", buttons.firstButtonText.getText().toString());
        assertEquals("Later", buttons.secondButtonText.getText().toString());
        // A push without actionExtra has its coupon view hidden.
        assertFalse(row(rv, 0).couponText.isShown());

        NotificationViewHolder coupon = row(rv, 6);
        assertTrue(coupon.couponText.getText().toString().contains("SAVE10"));
        // The click copies only the code, not the surrounding text, and confirms with a toast.
        coupon.couponText.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SAVE10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Coupon code copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagingARowBoundBeforeALongerOneStaysWithinItsOwnImages() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/empty.png"));
        List<Map<String, String>> three = new ArrayList<>();
        // Three files under distinct names, so the shorter rows use only the first two.
        for (String n : new String[] {"p1.png", "p2.png", "p3.png"}) three.add(Map.of("d", server.serveFile(n, png), "k", "1", "v", "https://p/" + n));
        server.addPush(SUB, push("p1", "Two slides", "type", "3", "crousel", three.subList(0, 2)));
        server.addPush(SUB, push("p2", "Three slides", "type", "3", "crousel", three));
        server.addPush(SUB, push("p3", "Two pages", "type", "6", "crousel", three.subList(0, 2)));
        server.addPush(SUB, push("p4", "Three pages", "type", "6", "crousel", three));
        NotificationsListActivity a = open(0, null);
        waitFor(() -> NotificationsListActivity.adapter != null && NotificationsListActivity.adapter.getItemCount() == 4);
        RecyclerView rv = a.findViewById(R.id.nv_recycler_view);
        List<NotificationsListDetails> list = NotificationsListActivity.notifications;
        waitFor(() -> list.get(1).sliderBitmaps != null && list.get(0).sliderBitmaps != null && list.get(3).carouselBitmaps != null && list.get(2).carouselBitmaps != null);
        // Bound again with their images loaded, each longer row after the shorter one.
        NotificationsListActivity.adapter.notifyDataSetChanged();
        // Rows 0 and 2 have two images each, while rows 1 and 3 have three. Both shorter rows were
        // bound before the longer rows.
        NotificationViewHolder slider = row(rv, 0), carousel = row(rv, 2);
        for (int i = 0; i < 2; i++) {
            slider.secondButtonLayout.performClick();
            carousel.n_nextButton.performClick();
        }
        // After two next clicks, each two-image row is expected on index 1, its own last image,
        // not on a third image that only the longer rows have. assertSame needs the very bitmap
        // object stored for that row.
        assertSame(list.get(0).sliderBitmaps.get(1), ((BitmapDrawable) slider.richImageView.getDrawable()).getBitmap());
        assertSame(list.get(2).carouselBitmaps.get(1), ((BitmapDrawable) carousel.richImageView.getDrawable()).getBitmap());
    }

    @Test
    public void tabsByCategoryCarryUnreadBadges() {
        server.addPush(SUB, push("t1", "Sale", "campaignLabel", List.of("offers")));
        server.addPush(SUB, push("t2", "News", "campaignLabel", List.of("news")));
        server.addPush(SUB, push("t3", "Plain"));
        NVCenterStyleConfig config = new NVCenterStyleConfig();
        // These three pairs give the three tabs titled All, Offers and Others, in that order.
        config.d = "all";
        config.e = "All";
        config.f = "offers";
        config.g = "Offers";
        config.h = "others";
        config.i = "Others";
        NotificationsListActivity a = open(0, config);
        List<View> strips = new ArrayList<>();
        // NO_ID collects the unnamed views, among them the tab strip, which is only present once
        // the center has built its tabs.
        waitFor(() -> !views(a.rootLayout, View.NO_ID, strips).isEmpty() && strips.stream().anyMatch(v -> v instanceof TabLayout));
        TabLayout tabs = (TabLayout) strips.stream().filter(v -> v instanceof TabLayout).findFirst().get();
        assertEquals(3, tabs.getTabCount());
        // All counts every push, giving 3. Offers has only t1. Others holds t2, whose label has no
        // tab, and t3, which has no label, giving 2.
        int[] unread = {3, 1, 2};
        String[] names = {"All", "Offers", "Others"};
        for (int i = 0; i < 3; i++) {
            BadgeDrawable badge = tabs.getTabAt(i).getBadge();
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
            assertTrue(badge.isVisible());
            assertEquals(unread[i], badge.getNumber());
        }
        ViewPager pager = a.findViewById(R.id.ir_frame_container);
        assertEquals(3, pager.getAdapter().getCount());
        // The pages side by side: all, then the offers, then the rest.
        waitFor(() -> titles(a).size() == 6);
        // All three pages are laid out: All with three rows, Offers with Sale, and Others with
        // News and Plain.
        assertEquals(List.of("Sale", "News", "Plain", "Sale", "News", "Plain"), titles(a));

        // After three seconds on the first tab its badge goes and its rows are reported viewed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(tabs.getTabAt(0).getBadge().isVisible());
        waitFor(() -> server.stats().size() == 1);
        // One stat covers the first tab's three rows, with their ids joined by "-".
        assertEquals("t1-t2-t3", server.stats().get(0).get("nid"));
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        // Checked right after selecting, without the three-second wait used for the first tab.
        assertFalse(tabs.getTabAt(1).getBadge().isVisible());
    }

    @Test
    public void rowTapsAndButtonsGoToTheClickHandlerAndCloseWhenAsked() {
        server.addPush(SUB, push("c1", "Close", "target", "0", "url", "https://c1"));
        server.addPush(SUB, push("c2", "Stay", "target", "1", "btnTitleOne", "Buy", "btnUrlOne", "https://buy", "btnTargetOne", "2"));
        // dismiss 1 is passed to the center. In this test, only the tap on c1's row finishes the
        // activity.
        NotificationsListActivity a = open(1, null);
        waitFor(() -> titles(a).size() == 2);
        RecyclerView rv = a.findViewById(R.id.nv_recycler_view);

        // The button is tapped first, so the activity is still open when it is checked.
        row(rv, 1).firstButtonLayout.performClick();
        // Each call takes the next intent from the activity's queue of started activities.
        Intent click = shadowOf(a).getNextStartedActivity();
        assertEquals(NVClickHandler.class.getName(), click.getComponent().getClassName());
        assertEquals("c2", click.getStringExtra("nid"));
        assertEquals("https://buy", click.getStringExtra("url"));
        // clickType is "1" even though the button's own target is "2".
        assertEquals("1", click.getStringExtra("clickType"));
        assertEquals("inbox_click", click.getStringExtra("statsType"));
        assertFalse(a.isFinishing());

        row(rv, 0).mainLayout.performClick();
        click = shadowOf(a).getNextStartedActivity();
        assertEquals("c1", click.getStringExtra("nid"));
        assertEquals("https://c1", click.getStringExtra("url"));
        assertTrue(click.getBooleanExtra("isFromNC", false));
        // c1's row tap finishes the center, while c2's button left it open. The two pushes differ
        // in their target values.
        assertTrue(a.isFinishing());
    }

    /**
     * A single-pointer event with the given times and position. It is sent to the given root so it
     * travels the whole hierarchy like a real touch, and it is recycled once dispatched.
     */
    void touch(View root, int action, long downTime, long t, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, t, action, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The center opened on pushes s1, s2, ... with these titles, once their rows show. */
    NotificationsListActivity openOn(String... titles) {
        for (int i = 0; i < titles.length; i++) server.addPush(SUB, push("s" + (i + 1), titles[i]));
        NotificationsListActivity a = open(0, null);
        waitFor(() -> titles(a).size() == titles.length);
        return a;
    }

    /**
     * Touches the row dx from its right edge: a tap, or (swipe) a slow drag left by 8/10 of the
     * row, held still before letting go, drawing the list as it goes.
     */
    void touchRow(NotificationsListActivity a, int position, float dx, boolean swipe) {
        RecyclerView rv = a.findViewById(R.id.nv_recycler_view);
        View item = row(rv, position).itemView;
        int[] at = new int[2];
        rv.getLocationInWindow(at);
        // Window coordinates: y is the row's vertical middle and x is dx pixels left of its right
        // edge.
        float y = at[1] + item.getTop() + item.getHeight() / 2f, x = at[0] + item.getRight() - dx;
        View window = a.getWindow().getDecorView();
        // Drawing the list into this canvas runs its item drawing while the row is moved.
        Canvas canvas = new Canvas(Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), Bitmap.Config.ARGB_8888));
        long t0 = SystemClock.uptimeMillis();
        touch(window, MotionEvent.ACTION_DOWN, t0, t0, x, y);
        // Fourteen moves, 40 ms apart. The offset grows by a tenth of the row's width per step up
        // to eight steps, then holds for six. On a 400-pixel row it reaches 320 pixels at step 8
        // and stays there.
        for (int i = 1; swipe && i <= 14; i++) touch(window, MotionEvent.ACTION_MOVE, t0, t0 + 40 * i, x - Math.min(i, 8) * item.getWidth() / 10f, y);
        rv.draw(canvas);
        // A swipe lets go at the held point 600 ms after touching down; a tap lets go at the same
        // point after 50 ms.
        touch(window, MotionEvent.ACTION_UP, t0, t0 + (swipe ? 600 : 50), swipe ? x - 0.8f * item.getWidth() : x, y);
        // One second of main-looper time lets the row's movement finish before the final draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rv.draw(canvas);
    }

    @Test
    public void swipingLeftAndTappingDeleteRemovesTheRowForGood() throws Exception {
        NotificationsListActivity a = openOn("Gone", "Kept");
        touchRow(a, 0, 10, true);
        // The tap lands 40 pixels from the right edge, where the swiped row is expected to show
        // its delete control.
        touchRow(a, 0, 40, false);
        assertEquals(List.of("Kept"), titles(a));
        JSONArray removed = new JSONArray(prefs.getString("nv_removed_notifications", "[]"));
        assertEquals(1, removed.length());
        // The deletion is stored by the row's push id, so the row stays gone on later opens.
        assertEquals("s1", removed.getJSONObject(0).getString("nv_stored_nid"));
    }

    @Test
    public void aRowSwipedAfterAnotherOpensByTheSameDrag() throws Exception {
        NotificationsListActivity a = openOn("First", "Second");
        touchRow(a, 0, 10, true);
        // Row 1 is swiped by the same drag right after row 0 was opened.
        touchRow(a, 1, 10, true);
        touchRow(a, 1, 40, false);
        assertEquals(List.of("First"), titles(a));
    }

    @Test
    public void dataCallsGiveTheItemsAndTheUnreadCounts() throws Exception {
        server.addPush(SUB, push("d1", "Sale", "campaignLabel", List.of("offers"), "btnTitleOne", "Buy"));
        server.addPush(SUB, push("d2", "News"));
        PushManager sdk = PushManager.getInstance(app);
        JSONObject[] data = new JSONObject[1];
        // The callback fills the array slot, so the wait ends once the SDK has answered.
        sdk.fetchCenterData(json -> data[0] = json);
        waitFor(() -> data[0] != null);
        assertEquals("notification(s) found", data[0].getString("message"));
        JSONArray items = data[0].getJSONArray("notifications");
        assertEquals(2, items.length());
        assertEquals("Sale", items.getJSONObject(0).getString("title"));
        assertEquals("Buy", items.getJSONObject(0).getString("btnTitleOne"));
        // d2 was sent with type "1" and is reported as "standard".
        assertEquals("standard", items.getJSONObject(1).getString("pushType"));

        int[] count = {-1};
        sdk.requestUnreadCount(n -> count[0] = n);
        // Read right after the call, so the count must be delivered before requestUnreadCount
        // returns.
        assertEquals(2, count[0]);
        JSONObject counts = unreadCounts("offers", "Offers", "others", "Others");
        assertEquals(2, counts.getInt("totalCount"));
        assertEquals(1, counts.getInt("tabOneCount"));
        assertEquals(1, counts.getInt("tabTwoCount"));
        // Only two tabs are configured, so the third tab counts nothing. d1 falls under offers and
        // d2 under others.
        assertEquals(0, counts.getInt("tabThreeCount"));
    }

    /** fetchUnreadCount's answer for a center of two tabs, each a type and a name. */
    JSONObject unreadCounts(String firstType, String firstName, String secondType, String secondName) {
        NVCenterStyleConfig config = new NVCenterStyleConfig();
        config.d = firstType;
        config.e = firstName;
        config.f = secondType;
        config.g = secondName;
        // counts[0] is read right after the call, so this returns null unless the callback runs
        // before fetchUnreadCount returns.
        JSONObject[] counts = new JSONObject[1];
        PushManager.getInstance(app).fetchUnreadCount(json -> counts[0] = json, config);
        return counts[0];
    }

    @Test
    public void aPushOfACategoryWithoutATabCountsInOthersWhereverThatTabIs() throws Exception {
        server.addPush(SUB, push("o1", "Sale", "campaignLabel", List.of("offers")));
        server.addPush(SUB, push("o2", "News", "campaignLabel", List.of("news")));
        JSONObject[] data = new JSONObject[1];
        // The pushes are fetched first, so the counts below are taken from this fetched list.
        PushManager.getInstance(app).fetchCenterData(json -> data[0] = json);
        waitFor(() -> data[0] != null);
        // Others is the first tab here and offers the second.
        JSONObject counts = unreadCounts("others", "Others", "offers", "Offers");
        // o2's label has no tab of its own, so it is counted under others in the first tab, and o1
        // under offers in the second.
        assertEquals(1, counts.getInt("tabOneCount"));
        assertEquals(1, counts.getInt("tabTwoCount"));
    }
}
