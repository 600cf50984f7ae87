/*
 * Robolectric tests that run PushManager.showInApp end to end. Each test puts banner definitions
 * into brand 1001's settings reply on a VendorServer, launches MainActivity and waits for the
 * saved notification file and the click id check. It then calls showInApp and checks which banners
 * show, how their dialogs are laid out, and what taps and page script calls do. The record of what
 * was shown is the Banner Impression events collected through the in-app listener. Dialogs are
 * found by their position in Robolectric's shown-dialog list, counted after the ones the app
 * opened itself.
 */
package app.ad;

import static com.welmetix.welmetix.internal.ClickTargetsTest.await;
import static com.welmetix.welmetix.internal.ClickTargetsTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrero.investorapp.MainActivity;
import com.welmetix.welmetix.internal.NVClickHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.notify.api.PushManager;
import stubs.VendorServer;

/** In-app banners from the stand-in's settings reply, shown through PushManager.showInApp. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppBannersTest.LoadingWebView.class)
public class InAppBannersTest {

    /** The banner HTML "finishes loading" as on a device: the client's onPageFinished follows. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        protected void loadDataWithBaseURL(String base, String data, String mime, String enc, String history) {
            // The success callbacks run before the load is recorded, and the tests later read the
            // recorded HTML through getLastLoadDataWithBaseURL.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(base, data, mime, enc, history);
        }
    }

    /**
     * Started once for the whole class. Every test begins with server.reset.
     */
    static final VendorServer server = VendorServer.start();
    MainActivity activity;
    SharedPreferences prefs;
    /**
     * Every event the in-app listener receives, in the order it arrived. show and impressions
     * filter this list.
     */
    final List<JSONObject> reports = new ArrayList<>();
    /**
     * The number of dialogs already shown when start returns, so that shown(i) skips them.
     */
    int appDialogs;

    @Before
    public void reset() {
        server.reset();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> banner(String nid, String template, Object... kv) {
        // Copies the first banner of the brand's reply so every field it has is present. It then
        // sets the id, the template, an HTML description naming the id, 5 showings per launch and
        // appLaunches 1. kv holds name, value pairs, such as "pos", 0.
        Map<String, Object> b = new LinkedHashMap<>(((List<Map<String, Object>>) server.brand("1001").get("banners")).get(0));
        b.put("notificationID", nid);
        b.put("template", template);
        b.put("description", "<p>" + nid + "</p>");
        b.put("noOfTimesPerAL", 5);
        b.put("appLaunches", 1);
        for (int i = 0; i < kv.length; i += 2) b.put((String) kv[i], kv[i + 1]);
        return b;
    }

    /** The app starts with these banners in the brand's settings reply. */
    @SafeVarargs
    final void start(Map<String, Object>... banners) {
        server.brand("1001").put("banners", List.of(banners));
        // A fixed ANDROID_ID gives the device the same identity in every test.
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-in-app");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = activity.getSharedPreferences("WelmeTix", 0);
        PushManager.getInstance(activity).setInAppListener(reports::add);
        File file = new File(activity.getFilesDir(), "nv_notifications_1001.txt");
        // Only once the file exists and ClickIdCheck is true are the settings and the click id in
        // place for showInApp.
        await(() -> file.exists() && prefs.getBoolean("ClickIdCheck", false));
        appDialogs = ShadowDialog.getShownDialogs().size();
    }

    /** showInApp as the app calls it; returns the ids of the banners shown on arrival. */
    List<String> show(Activity page, JSONObject tokens, JSONObject user, String pageName) {
        // Counts taken before the call let the method wait for this call's banner report and
        // return only the impressions it added. For example, 2 earlier impressions and 3 new ones
        // give the sublist from index 2.
        int before = impressions().size();
        long banner = reports.stream().filter(r -> "banner".equals(r.optString("type"))).count();
        PushManager.getInstance(page).showInApp(tokens, user, pageName);
        // The wait ends when there is one more report of type banner than before. idle then runs
        // the main-thread work that is still queued.
        await(() -> reports.stream().filter(r -> "banner".equals(r.optString("type"))).count() > banner);
        idle();
        return impressions().subList(before, impressions().size());
    }

    List<String> show() {
        return show(activity, new JSONObject(), new JSONObject(), "MainActivity");
    }

    List<String> impressions() {
        List<String> ids = new ArrayList<>();
        for (JSONObject r : reports) {
            // Each impression's banner id is read from attributes.notification_id.
            if (r.optString("eventName").equals("Banner Impression")) ids.add(r.optJSONObject("attributes").optString("notification_id"));
        }
        return ids;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The i-th banner dialog shown (the app's own splash dialog comes before them). */
    Dialog shown(int i) {
        return ShadowDialog.getShownDialogs().get(appDialogs + i);
    }

    static ViewGroup content(Dialog d) {
        return (ViewGroup) shadowOf((AlertDialog) d).getView();
    }

    static WebView web(Dialog d) {
        return (WebView) content(d).getChildAt(0);
    }

    static String html(Dialog d) {
        return shadowOf(web(d)).getLastLoadDataWithBaseURL().data;
    }

    Intent nextClick(String nid, String button) {
        // getNextStartedActivity removes the intent it returns, so each tap can be checked only
        // once.
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals(NVClickHandler.class.getName(), click.getComponent().getClassName());
        assertTrue(click.getBooleanExtra("isFromInApp", false));
        assertEquals(nid, click.getStringExtra("nid"));
        assertEquals(button, click.getStringExtra("clickButton"));
        return click;
    }

    static void awaitGone(Dialog d) {
        await(() -> !d.isShowing());
    }

    @Test
    public void alertBannerShowsTheHtmlAndItsButtonRunsTheAction() {
        // actionText and actionUrl give the alert template a positive button that runs action 1.
        start(banner("11", "1", "actionText", "Open", "actionUrl", "https://example.com/a"));
        assertEquals(List.of("11"), show());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("<p>11</p>", html(d));
        assertNotNull(shadowOf(web(d)).getJavascriptInterface("NV"));
        assertEquals("Open", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(15.12, reports.get(reports.size() - 1).optDouble("code"), 0);

        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent click = nextClick("11", "1");
        assertEquals("1", click.getStringExtra("target"));
        assertEquals("https://example.com/a", click.getStringExtra("url"));
        assertFalse(d.isShowing());
        // A click records the banner in ViewedIds as well as ClickedIds in the WelmeTix
        // preferences.
        assertTrue(prefs.getStringSet("ViewedIds", null).contains("11"));
        assertTrue(prefs.getStringSet("ClickedIds", null).contains("11"));
    }

    @Test
    public void confirmDialogRunsTheSecondActionFromItsSecondButton() {
        start(banner("21", "2", "actionTargetTwo", "1", "actionUrlTwo", "https://example.com/two"));
        assertEquals(List.of("21"), show());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("<p>21</p>", html(d));
        // The banner sets neither text, so these are the texts the confirm template shows when
        // none are set.
        assertEquals("View", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Ignore", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("https://example.com/two", nextClick("21", "2").getStringExtra("url"));
        assertFalse(d.isShowing());
    }

    @Test
    public void primaryTemplatesShowHtmlAnImageAndATokenSurveyAsCards() throws Exception {
        start(banner("31", "3", "width", 80, "height", 40), banner("71", "7", "description", image("banner.png", 8, 8)), banner("101", "101"));
        show(activity, new JSONObject().put("city", "Pune"), new JSONObject(), "MainActivity");
        await(() -> impressions().size() == 3);
        // Dialogs come in the order they were shown, not the order given: the survey, 101, comes
        // before the image banner, 71.
        Dialog html = shown(0), image = shown(2), survey = shown(1);
        assertEquals("<p>31</p>", html(html));
        WindowManager.LayoutParams card = html.getWindow().getAttributes();
        // A width of 80 is a percentage of the screen width, so a 320 px wide screen gives a 256
        // px card.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels * 80 / 100, card.width);
        assertEquals(Gravity.CENTER, card.gravity);
        ImageView picture = (ImageView) ((ViewGroup) content(image).getChildAt(0)).getChildAt(0);
        assertNotNull(picture.getDrawable());
        // Template 101 loads a survey page, and its tokens query parameter is the JSON tokens
        // passed to showInApp.
        Uri url = Uri.parse(shadowOf(web(survey)).getLastLoadedUrl());
        assertEquals("/user/survey/modal", url.getPath());
        assertEquals("Pune", new JSONObject(url.getQueryParameter("tokens")).getString("city"));
    }

    @Test
    public void fullScreenTemplatesShowHtmlWithButtonsAnImageAndTheServersSurvey() throws Exception {
        start(banner("41", "4", "actionTextTwo", "Later", "actionTargetTwo", "1", "actionUrlTwo", "https://example.com/later"),
                banner("42", "4", "actionText", ""), banner("102", "102"),
                banner("81", "8", "description", image("banner.png", 8, 8)));
        show();
        await(() -> impressions().size() == 4);

        // 4: HTML full screen with its two buttons; with no button text it shows without the bar.
        Dialog html = shown(0);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, html.getWindow().getAttributes().width);
        // The button bar is reached through the third child of the content, then two nested
        // groups, down to the LinearLayout that holds the buttons.
        LinearLayout buttons = (LinearLayout) ((ViewGroup) ((ViewGroup) content(html).getChildAt(2)).getChildAt(0)).getChildAt(0);
        assertEquals("View", ((TextView) buttons.getChildAt(0)).getText().toString());
        TextView later = (TextView) buttons.getChildAt(1);
        assertEquals("Later", later.getText().toString());
        later.performClick();
        assertEquals("https://example.com/later", nextClick("41", "2").getStringExtra("url"));
        awaitGone(html);
        // Banner 42 has an empty actionText, so its content has only two children and no button
        // bar.
        assertEquals(2, content(shown(1)).getChildCount());

        // 102: the server's survey page, asked for once with each parameter once.
        WebView surveyView = web(shown(2));
        String address = shadowOf(surveyView).getLastLoadedUrl();
        Uri url = Uri.parse(address);
        assertEquals("mobile.sdkvendor.example", url.getHost());
        assertEquals("1001", url.getQueryParameter("brandid"));
        assertEquals("102", url.getQueryParameter("notificationid"));
        // sdk_version must appear exactly once, not repeated.
        assertEquals(1, url.getQueryParameters("sdk_version").size());
        String next = "https://mobile.sdkvendor.example/user/survey/modal?answer=Happy";
        // Links on the survey's own host stay in the WebView (false) and start no new load, while
        // any other host is taken over (true).
        assertFalse(shadowOf(surveyView).getWebViewClient().shouldOverrideUrlLoading(surveyView, next));
        assertEquals(address, shadowOf(surveyView).getLastLoadedUrl());
        assertTrue(shadowOf(surveyView).getWebViewClient().shouldOverrideUrlLoading(surveyView, "https://elsewhere.example/"));

        // 8: a tap on the image runs the first action and closes the banner.
        Dialog image = shown(3);
        ((ViewGroup) content(image).getChildAt(0)).getChildAt(0).performClick();
        nextClick("81", "1");
        awaitGone(image);
    }

    @Test
    public void surveyWaitsForTheClickIdWithoutHoldingTheScreen() throws Exception {
        start(banner("31", "3"), banner("102", "102", "timeDelayPage", 2));
        // Removing the click id and clearing ClickIdCheck puts the app back into waiting for a
        // click id after the settings have already loaded.
        prefs.edit().remove("nv_anal_id").putBoolean("ClickIdCheck", false).commit();
        assertEquals(List.of("31"), show());
        CountDownLatch checked = new CountDownLatch(1);
        new Thread(() -> { // lets a screen held by the survey go after 10 s
            try {
                // countDown, when it comes in time, keeps this thread from ever touching the
                // preferences.
                if (!checked.await(10, TimeUnit.SECONDS)) prefs.edit().putBoolean("ClickIdCheck", true).commit();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        // Two seconds is enough for the survey's timeDelayPage of 2, yet the flag is still false,
        // because nothing has supplied a click id in the meantime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(prefs.getBoolean("ClickIdCheck", false));
        prefs.edit().putString("nv_anal_id", "c-late").putBoolean("ClickIdCheck", true).commit();
        checked.countDown();
        await(() -> impressions().contains("102"));
        // The late click id reaches the survey's URL as clickID.
        assertEquals("c-late", Uri.parse(shadowOf(web(shown(1))).getLastLoadedUrl()).getQueryParameter("clickID"));
    }

    @Test
    public void positionedTemplatesSitAtTheTopOrTheBottom() {
        // pos 0 puts a banner at the top and pos 1 at the bottom.
        start(banner("51", "5", "pos", 0, "height", 20), banner("61", "6", "pos", 1, "description", image("banner.png", 8, 8)));
        show();
        await(() -> impressions().size() == 2);
        WindowManager.LayoutParams top = shown(0).getWindow().getAttributes();
        assertEquals(Gravity.TOP, top.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, top.width);
        assertEquals("<p>51</p>", html(shown(0)));
        assertEquals(Gravity.BOTTOM, shown(1).getWindow().getAttributes().gravity);
    }

    @Test
    public void rulesPickTheBannersForThePageTheTokensTheUserAndTheDevice() throws Exception {
        List<String> home = List.of("HomeActivity");
        start(banner("p1", "3", "pageUrls", home), banner("p2", "3", "pageUrls", home, "pageUrlCond", "1"),
                banner("p3", "3", "pageUrls", List.of("Other")),
                banner("t1", "3", "description", "Hi [[name]] from [[city]]", "dynamicTokens", Map.of("name", "you", "city", "Pune")),
                banner("t2", "3", "hideTokens", 1, "dynamicTokens", Map.of("plan", "x")),
                banner("c1", "3", "customRule", List.of(Map.of("e", "age", "c", "2", "d", "1", "v", "30"))),
                banner("c2", "3", "customRuleGC", 1, "customRule", List.of(Map.of("e", "age", "c", "2", "d", "1", "v", "30"),
                        Map.of("e", "plan", "c", "0", "d", "0", "v", "silver"))),
                banner("v1", "3", "os_version", List.of(Map.of("d", "1", "e", "9"))),
                banner("v2", "3", "app_version", List.of(Map.of("d", "5", "e", "9"))),
                banner("v3", "3", "os_version", List.of(Map.of("d", "1", "e", "9"), Map.of("d", "14", "e", "16"))));
        JSONObject user = new JSONObject().put("age", 40).put("plan", "gold");
        // Of the ten banners, only p1, t1, c1 and v3 pass for this page, these tokens and this
        // user. p2, with pageUrlCond 1, and p3, bound to another page, are left out. So are t2,
        // with hideTokens and its token absent, c2, which also weighs plan, and v1 and v2, whose
        // version ranges leave out the device.
        assertEquals(List.of("p1", "t1", "c1", "v3"), show(activity, new JSONObject().put("name", "Ana"), user, "app.ui.HomeActivity"));
        // t1 is the second banner shown. [[name]] takes the showInApp token Ana over its default,
        // you, and [[city]] keeps its default, Pune.
        assertEquals("Hi Ana from Pune", html(shown(1)));
    }

    @Test
    public void countsPerUserAndLaunchAndTheLaunchRuleLimitRepeats() {
        start(banner("u1", "3", "noOfTimesPerUser", 1), banner("l1", "3", "noOfTimesPerAL", 1),
                banner("a0", "3", "appLaunches", 0), banner("a1", "3"));
        // The first call shows all four. The second shows only a1: u1 has used its one showing per
        // user and l1 its one per launch, and a0 is not weighed again.
        assertEquals(List.of("u1", "l1", "a0", "a1"), show());
        assertEquals(List.of("a1"), show());
        // On the next launch l1 may show again; a0, once seen, waits for a launch count divisible
        // by its appLaunches 0: never, and the banners after it are still weighed.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(List.of("l1", "a1"), show());
    }

    @Test
    public void anUnreadableCountListIsReplacedSoTheDailyLimitHolds() {
        start(banner("u2", "3", "noOfTimesPerUser", 1));
        prefs.edit().putString("NotificationLists", "").commit(); // what saving a null list leaves
        // The empty string is not a readable list. Showing u2 must still store its count, so that
        // the next call shows nothing.
        assertEquals(List.of("u2"), show());
        assertEquals(List.of(), show());
    }

    @Test
    public void pageScriptActsThroughNV() throws Exception {
        start(banner("j1", "3", "actionTarget", "0", "actionUrl", MainActivity.class.getName(), "repeat_click", "0",
                        "actionParams", List.of(Map.of("k", "screen", "v", "offers"))),
                banner("j2", "3", "repeat_close", "2"), banner("j3", "3", "repeat_close", "0"), banner("j4", "3"));
        assertEquals(List.of("j1", "j2", "j3", "j4"), show());
        // Each banner page's NV object is the JsBridge.NVInterface registered on that page's
        // WebView.
        JsBridge.NVInterface[] nv = new JsBridge.NVInterface[4];
        for (int i = 0; i < 4; i++) nv[i] = (JsBridge.NVInterface) shadowOf(web(shown(i))).getJavascriptInterface("NV");

        // action(1) runs button 1. It closes the dialog, records the click and starts
        // NVClickHandler, whose launch then makes the click payload available.
        nv[0].action(1);
        idle();
        assertFalse(shown(0).isShowing());
        assertTrue(prefs.getStringSet("ClickedIds", null).contains("j1"));
        Intent click = nextClick("j1", "1");
        Robolectric.buildActivity(NVClickHandler.class, click).setup();
        JSONObject payload = PushManager.getInstance(activity).getClickPayload();
        assertEquals("banner", payload.getString("type"));
        assertEquals("button_1", payload.getString("parameterIndex"));
        assertEquals("offers", payload.getJSONObject("parameters").getString("screen"));

        // j2 has repeat_close 2 and is stored in the closed list. j3 has repeat_close 0.
        nv[1].close();
        nv[2].close();
        idle();
        assertFalse(shown(1).isShowing() || shown(2).isShowing());
        assertTrue(prefs.getString("NV_ClosedNotificationList", "").contains("j2"));
        // j1 drops out after its click (repeat_click 0), and j2 and j3 after being closed, so only
        // j4 remains.
        assertEquals(List.of("j4"), show());
        Robolectric.buildActivity(MainActivity.class).setup(); // j3 was held back for that launch only
        assertEquals(List.of("j3", "j4"), show());
    }

    @Test
    public void hideNotificationViewsHidesShownBannersAndDropsWaitingOnes() {
        start(banner("h1", "3"), banner("h2", "3", "timeDelayPage", 3));
        assertEquals(List.of("h1"), show());
        PushManager.getInstance(activity).hideNotificationViews();
        idle();
        assertEquals(View.GONE, shown(0).getWindow().getDecorView().getVisibility());
        // Five seconds is more than h2's timeDelayPage of 3, yet no impression follows, because
        // the hide dropped h2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("h1"), impressions());
    }

    @Test
    public void hideNotificationViewsAlsoHidesThemThroughTheApplicationContext() {
        start(banner("h3", "3"));
        assertEquals(List.of("h3"), show());
        // Called through the application context, the hide still reaches the dialog shown on the
        // activity.
        PushManager.getInstance(activity.getApplication()).hideNotificationViews();
        idle();
        assertEquals(View.GONE, shown(0).getWindow().getDecorView().getVisibility());
    }

    /** Scrolls and lets the next frame tell the page's scroll listeners, as the view root does. */
    static void scrollTo(ScrollView scroll, int y) throws Exception {
        scroll.scrollTo(0, y);
        // dispatchOnScrollChanged is not public, hence reflection.
        Method frame = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        frame.setAccessible(true);
        frame.invoke(scroll.getViewTreeObserver());
        idle();
    }

    @Test
    public void scrollTriggeredBannerShowsOnceThePageIsScrolled() throws Exception {
        start(banner("s0", "3"), banner("s1", "3", "scroll", 50));
        // A plain activity with a 5000 px tall view inside a ScrollView leaves room to scroll.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollView scroll = new ScrollView(page);
        View article = new View(page);
        article.setMinimumHeight(5000);
        scroll.addView(article);
        page.setContentView(scroll);
        idle();
        assertEquals(List.of("s0"), show(page, new JSONObject(), new JSONObject(), "ScrollPage"));

        // At 500 px, s1 is still held back and no dialog is added; at 2500 px it shows.
        scrollTo(scroll, 500);
        assertEquals(appDialogs + 1, ShadowDialog.getShownDialogs().size());
        scrollTo(scroll, 2500);
        assertEquals(List.of("s0", "s1"), impressions());
    }
}
