/*
 * Drives the SDK's server jobs through PushManager against the VendorServer in stubs, one test per
 * job: start-up settings, the click id and install/update events, the session cookie, users,
 * events and their failures, tokens and push stops, scheduled notifications, deep links, click
 * payloads and log uploads. Each test gets a fresh device id, so the sent and events helpers pick
 * out this test's traffic even while threads from earlier tests are still calling the shared
 * server. setUp resets the SDK's static data and stores the ids the SDK expects. quiet lets
 * outstanding calls finish before the next test, and started or settled wait for the settings
 * reply before a test goes on.
 */
package app.notify.api;

import static com.welmetix.welmetix.internal.ClickTargetsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.tasks.Tasks;
import com.selrero.investorapp.MainActivity;
import com.welmetix.welmetix.CheckUpdateService;
import com.welmetix.welmetix.internal.NVClickHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import app.device.NvUtils;
import app.log.VisitorLogger;
import app.prefs.SecurePrefs;
import app.push.FcmTokenRegistrar;
import stubs.VendorServer;

/** The SDK's server jobs through PushManager, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * A field initializer, so this runs for every test instance; setUp then resets what the server
     * holds.
     */
    private final VendorServer server = VendorServer.start();
    /**
     * Every JSON reply the SDK hands the in-app listener, in the order it arrived.
     */
    private final List<JSONObject> told = new ArrayList<>();
    private Application app;
    private String device;

    @Before
    public void setUp() {
        server.reset();
        app = RuntimeEnvironment.getApplication();
        new NvUtils(app).resetSdkData(); // the SDK's own reset of what an earlier test left in its statics
        // nanoTime makes the id unique per test, which is what sent and events filter on.
        device = "dev" + System.nanoTime();
        // A device has an Android id; Robolectric's has none. The advertising id comes from Play
        // services, which can't be had here: stored as AdvertisingIdCollector stores it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        // The id under G_A_ID is "ga-" plus the device id, which sent and the click lookup key
        // also use.
        prefs().edit().putString("G_A_ID", "ga-" + device).apply();
    }

    /** The SDK's calls run on its own threads: they end here, not in the next test. */
    @After
    public void quiet() throws InterruptedException {
        // Waits at most 15 seconds in all.
        long deadline = System.currentTimeMillis() + 15_000;
        // Stops once a full round passes with no new request reaching the server, or the deadline
        // passes; seen starts at -1 so the first round always runs.
        for (int seen = -1; seen != server.requests().size() && System.currentTimeMillis() < deadline; ) {
            seen = server.requests().size();
            // Each round pumps the main looper 10 times with 50 ms sleeps, about half a second for
            // posted replies to trigger further requests.
            for (int i = 0; i < 10; i++) {
                idleMainLooper();
                Thread.sleep(50);
            }
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
    }

    /** Returns once the settings tasks started so far (one at a time) have ended and their replies are applied. */
    private static void settled() {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time, in order, so this countdown runs only
        // after every settings task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        await(() -> done.getCount() == 0);
    }

    /** Requests to the server's path that carry this device's id or advertising id. */
    private List<Map<String, String>> sent(String path) {
        // Holds the list's own lock while streaming it, so the filtered copy is taken from one
        // consistent state.
        synchronized (server.requests()) {
            return server.requests().stream().filter(r -> r.get("path").endsWith(path)
                    && (r.containsValue(device) || r.containsValue("ga-" + device))).collect(Collectors.toList());
        }
    }

    /**
     * Events are matched on this device's id and the exact event name.
     */
    private List<Map<String, String>> events(String name) {
        synchronized (server.events()) {
            return server.events().stream().filter(e -> device.equals(e.get("deviceID")) && name.equals(e.get("event_name")))
                    .collect(Collectors.toList());
        }
    }

    private String queue() {
        // The pending-event queue is a JSON array string in encrypted preferences; "[]" when
        // nothing is stored, so callers can always parse it.
        return new SecurePrefs(app).getEncryptedPrefs().getString("nvPendingUserEventData", "[]");
    }

    private String file(String name) throws Exception {
        // Reads the whole file as text in the default charset.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
    }

    /**
     * Started as MainActivity starts it, on a device that has run the app before; returns once the
     * reply to the settings request queued at start (sent when events come on) is applied too.
     */
    private PushManager started() throws Exception {
        // Marks a later run, so the start skips the first-launch work.
        prefs().edit().putBoolean("isFirstLaunch", false).apply();
        PushManager pm = PushManager.getInstance(app);
        pm.setInAppListener(told::add);
        pm.initializeSdk();
        // nvPushActive is written when the settings reply is applied, so its presence means the
        // first reply is in.
        await(() -> prefs().contains("nvPushActive"));
        // Also waits for the settings task queued behind it.
        settled();
        return pm;
    }

    /** FCM's server can't be reached: the token is handed on the way FcmTokenRegistrar hands it. */
    private String registered() throws Exception {
        String token = "tok-" + device;
        // Hands a completed Task holding the token, as if the fetch had succeeded.
        new FcmTokenRegistrar(app).onTokenResult(false, Tasks.forResult(token));
        // The token is usable once it is stored under GCM_Registration_ID.
        await(() -> token.equals(prefs().getString("GCM_Registration_ID", null)));
        return token;
    }

    /** Play's install-referrer service, bound as the referrer library binds it, answering with these times. */
    private void playAnswersInstallReferrer(long installSeconds, long clickSeconds) {
        // The action and component the referrer library binds to; the filter below lets the bind
        // resolve.
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        // Gives the Play store package a version code in the package manager.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.android.vending").versionCode = 80837300;
        // Any bind for this intent gets the stub below, whose reply carries the two times in
        // seconds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(service),
                service, new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle getInstallReferrer(Bundle request) {
                        Bundle answer = new Bundle();
                        answer.putLong("install_begin_timestamp_seconds", installSeconds);
                        answer.putLong("referrer_click_timestamp_seconds", clickSeconds);
                        return answer;
                    }
                });
    }

    @Test
    public void startUpAppliesSettingsFetchesClickIdAndSendsInstallThenUpdate() throws Exception {
        // The default time zone is JVM-wide, so it is saved here and restored in finally, keeping
        // other tests unaffected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // Brand 1001's reply gets a bot named Ava, which later shows up in the chatbot file.
            server.brand("1001").put("bot", Map.of("botName", "Ava"));
            // The click time is 10,000 seconds before the install, which is the 2 h 46 min 40 s
            // gap between the two formatted times checked below.
            playAnswersInstallReferrer(1700000000L, 1699990000L);
            Robolectric.buildActivity(MainActivity.class).setup();
            // Starting the activity records its simple class name in NvUtils.
            assertEquals("MainActivity", NvUtils.activityClassName);
            await(() -> prefs().contains("nvPushActive"));
            assertTrue(PushManager.analyticsActive);
            // The settings request carries the brand value read from the app's setup.
            assertEquals("inv-7f3a9c", sent("/settings").get(0).get("bid_e"));
            assertTrue(prefs().getString("nv_uid_data", "").contains(server.devices().get(device).get("uid")));
            // The notification, geofence and chatbot files hold the parts of the settings reply
            // for brand 1001.
            assertTrue(file("nv_notifications_1001.txt").contains("5101"));
            assertTrue(file("nv_geofence_1001.txt").contains("7101"));
            assertTrue(file("nv_chatbot_data").contains("Ava"));
            // Sender id, push flag and server-log flag are stored as strings from the settings
            // reply.
            assertEquals("100100100101", prefs().getString("senderID", null));
            assertEquals("1", prefs().getString("nvPushActive", null));
            assertEquals("0", prefs().getString("IsStopServerLogs", null));

            // First launch: the click lookup waits for a link's click id, then asks the server.
            await(() -> prefs().getBoolean("ClickIdCheck", false));
            // The click id the server keeps for brand 1001 and this advertising id is what the
            // lookup stores.
            assertEquals(server.clicks().get("1001:ga-" + device), prefs().getString("nv_anal_id", null));

            await(() -> shadowOf(app).peekNextStartedService() != null);
            // Robolectric only records the service start, so the test builds CheckUpdateService
            // with the recorded intent and runs its start command itself, with start id 1.
            Robolectric.buildService(CheckUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            await(() -> events("install").size() == 1);
            // Times are formatted in the time zone set above, with seconds turned into wall-clock
            // text.
            assertEquals("{\"app_install_time\":\"2023-11-15 03:43:20\",\"ref_link_click_time\":\"2023-11-15 00:56:40\"}",
                    events("install").get(0).get("attributes"));

            // Updated: the system tells AppUpdateReceiver, and the next launch checks for the update.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
            // The version code is raised to 2 before this broadcast, so the receiver sees a newer
            // version.
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
            Robolectric.buildActivity(MainActivity.class).setup();
            await(() -> shadowOf(app).peekNextStartedService() != null);
            // The second start of the service, with start id 2, sends the update event.
            Robolectric.buildService(CheckUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
            await(() -> events("update").size() == 1);
            // The update run doesn't send a second install event.
            assertEquals(1, events("install").size());
        } finally {
            // Runs even when an assertion fails, so a changed zone never leaks into later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sessionCookieIsDroppedAfterLongerThanItsLifetimeInTheBackground() throws Exception {
        // Not a first launch, so the start skips the install and click-id work.
        prefs().edit().putBoolean("isFirstLaunch", false).apply();
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> prefs().contains("nv_session_data"));
        settled();
        String session = prefs().getString("nv_session_data", null);
        // Pausing and stopping the only activity puts the app in the background, which records
        // nv_app_bg_time.
        launched.pause().stop();
        long wentAway = prefs().getLong("nv_app_bg_time", 0);
        // The stored time is within the last minute, so the stop wrote it and it isn't a leftover.
        assertTrue(System.currentTimeMillis() - wentAway < 60_000);
        // 21 minutes pass, past the stand-in's 20-minute session: the JVM's clock can't be moved, the time stored goes back.
        prefs().edit().putLong("nv_app_bg_time", wentAway - 21 * 60_000).apply();
        // The next start sees 1,260,000 ms (21 × 60,000) in the background and replaces the
        // session.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotEquals(session, prefs().getString("nv_session_data", null));
    }

    @Test
    public void userSetBeforeEventsAreOnWaitsThenGetsTheServersUuid() throws Exception {
        prefs().edit().putBoolean("isFirstLaunch", false).apply();
        PushManager pm = PushManager.getInstance(app);
        pm.initializeSdk();
        // Called before any settings reply arrives, so the user call can't go out yet.
        pm.setUserId("inv-42", new JSONObject().put("email", "ana@example.com"));
        // The call is held in the pending queue as an nv_user entry until events are turned on.
        assertTrue(queue().contains("nv_user"));

        // The queued call goes out once the settings reply is applied, and the server keeps the
        // user under brand 1001 by user id.
        await(() -> server.users().containsKey("1001") && server.users().get("1001").containsKey("inv-42"));
        Map<String, String> user = server.users().get("1001").get("inv-42");
        // The uuid the server gave back becomes the SDK's user id and is saved as the previous
        // uuid.
        await(() -> user.get("uuid").equals(pm.getUserId()) && prefs().contains("nv_prev_uuid"));
        assertTrue(user.get("userParams").contains("ana@example.com"));
        assertEquals("inv-42", prefs().getString("userID", null));
        assertEquals("inv-42", prefs().getString("prev_user_id", null));
        assertEquals(user.get("uuid"), prefs().getString("nv_prev_uuid", null));
    }

    @Test
    public void eventQueuedWhileEventsAreOffGoesOutAndTheListenerHearsBoth() throws Exception {
        prefs().edit().putBoolean("isFirstLaunch", false).apply();
        PushManager pm = PushManager.getInstance(app);
        pm.setInAppListener(told::add);
        pm.initializeSdk();
        // The ltv and scope strings are sent as given, and the attributes object as JSON text.
        pm.trackEvent("deposit", new JSONObject().put("amount", 500), "500", "3");
        assertTrue(queue().contains("deposit"));

        // The listener hears twice: first the code for the event being queued, then the success
        // once it is sent.
        await(() -> told.size() == 2);
        Map<String, String> event = events("deposit").get(0);
        assertEquals("500", event.get("ltv"));
        assertEquals("3", event.get("scope"));
        assertEquals("{\"amount\":500}", event.get("attributes"));
        // The queued-event code comes first in told, as the replies arrive in order.
        assertEquals(6.2, told.get(0).getDouble("code"), 0);
        assertEquals("success", told.get(1).getString("status"));
    }

    @Test
    public void eventFailuresFromTheServerReachTheListener() throws Exception {
        PushManager pm = started();
        // Each toggle makes the server refuse the next event differently, and the listener gets
        // one reply per refusal, checked together below.
        server.brand("1001").put("attribution", "0");
        pm.trackEvent("deposit", null, "", "1");
        await(() -> told.size() == 1);
        server.brand("1001").put("attribution", "1");
        server.brand("1001").put("lifecycle", "0");
        // Lifecycle is off for an update event sent with no attributes, ltv or scope.
        pm.trackEvent("update", null, null, null);
        await(() -> told.size() == 2);
        // A rotated key makes the server reject the credentials.
        server.brand("1001").put("key", "rotated");
        pm.trackEvent("deposit", null, "", "1");
        await(() -> told.size() == 3);
        // One code per refusal, in the order they were caused; none of the deposits reached the
        // server's event list.
        assertEquals(List.of(17.0, 10.0, 12.0), List.of(told.get(0).getDouble("code"), told.get(1).getDouble("code"), told.get(2).getDouble("code")));
        assertTrue(events("deposit").isEmpty());
    }

    @Test
    public void eventWhoseScopeIsNotANumberStillReachesTheListener() throws Exception {
        PushManager pm = started();
        // A scope that doesn't parse as a number gets a reply code and never reaches the server.
        pm.trackEvent("deposit", null, "", "weekly");
        await(() -> told.size() == 1);
        assertEquals(13.1, told.get(0).getDouble("code"), 0);
        assertTrue(events("deposit").isEmpty());
    }

    @Test
    public void pendingQueueIsClearedOnStartAndDroppedWhenEventsStayOff() throws Exception {
        // Settings replies for this brand keep events off.
        server.brand("1001").put("events", "0");
        prefs().edit().putBoolean("isFirstLaunch", false).apply();
        PushManager pm = PushManager.getInstance(app);
        pm.initializeSdk();
        pm.trackEvent("deposit", null, "", "1");
        // markFirstCall, then a second initializeSdk: that start clears the queue, so the deposit
        // queued above is gone.
        pm.markFirstCall();
        pm.initializeSdk();
        assertFalse(queue().contains("deposit"));

        // With events off, the user call never leaves.
        pm.setUserId("inv-42", null);
        await(() -> "1".equals(prefs().getString("nvPushActive", null)));
        // The queue ends with exactly one entry, a settings request, and no user entry.
        assertEquals(1, new JSONArray(queue()).length());
        assertEquals("settings", new JSONArray(queue()).getJSONObject(0).getString("apiType"));
        assertFalse(PushManager.analyticsActive);
        // No /user request from this device reached the server.
        assertTrue(sent("/user").isEmpty());
    }

    @Test
    public void wrongCredentialsTurnNothingOn() throws Exception {
        // A rotated key makes the settings request fail its credentials.
        server.brand("1001").put("key", "rotated");
        PushManager.getInstance(app).initializeSdk();
        await(() -> sent("/settings").size() == 1);
        // Waits until the reply has been applied before checking that nothing was turned on.
        settled();
        assertFalse(PushManager.analyticsActive);
        assertNull(prefs().getString("senderID", null));
        // No notifications file was written for brand 1001.
        assertFalse(new File(app.getFilesDir(), "nv_notifications_1001.txt").exists());
    }

    @Test
    public void tokenIsRegisteredAndPermissionStartsAFetch() throws Exception {
        PushManager pm = started();
        String token = registered();
        await(() -> told.stream().anyMatch(r -> r.optString("eventName").equals("Push_Registered")));
        assertEquals(token, server.tokens().get(device));
        assertEquals(token, pm.getSubscription().getString("subscriptionId"));

        // The token fetch goes to FCM's library, whose answer (a refusal here: no Firebase config,
        // no Play services) comes back to FcmTokenRegistrar.
        ShadowLog.clear();
        // The log is cleared just before this call, so only the refused token fetch this call
        // starts can satisfy the wait.
        pm.onPermissionResult(true);
        await(() -> ShadowLog.getLogsForTag("EngageKit").stream().anyMatch(l -> l.msg.startsWith("{NV-SRIA} ")));
    }

    @Test
    public void pushStoppedForCategories() throws Exception {
        PushManager pm = started();
        String token = registered();
        // true stops pushes for these categories; the server gets them as one comma-separated
        // string.
        pm.setPushStopped(new JSONArray().put("offers").put("news"), true);
        await(() -> server.stopped().containsKey(device));
        assertEquals(Map.of("unsubscribe", "1", "category", "offers,news"), server.stopped().get(device));
        // Stopping doesn't remove the token from the server.
        assertEquals(token, server.tokens().get(device));
    }

    @Test
    public void pushResumedAfterStoppingTellsTheListenerItsRegistrationAgain() throws Exception {
        PushManager pm = started();
        registered();
        // An empty category array with true stops all pushes, recorded as unsubscribe "1".
        pm.setPushStopped(new JSONArray(), true);
        await(() -> "1".equals(server.stopped().getOrDefault(device, Map.of()).get("unsubscribe")));
        // Cleared so the next wait sees only the registration reported on resuming.
        told.clear();
        pm.setPushStopped(new JSONArray(), false);
        await(() -> told.stream().anyMatch(r -> r.optString("eventName").equals("Push_Registered")));
    }

    @Test
    public void notificationScheduledIsKeptByTheServer() throws Exception {
        PushManager pm = started();
        String token = registered();
        // Arguments in order: id, tag, time, title, message, URL and an empty icon.
        pm.scheduleNotification("9001", "report", "2030-01-01 10:00:00", "Quarterly report", "Your report is ready", "investorapp://reports", "");
        await(() -> !server.scheduled().isEmpty());
        Map<String, String> kept = server.scheduled().get(0);
        assertEquals(token, kept.get("subscriptionID"));
        // The server keeps each field exactly as passed, in the same order.
        assertEquals(List.of("9001", "report", "2030-01-01 10:00:00", "Quarterly report", "Your report is ready", "investorapp://reports", ""),
                List.of(kept.get("notificationID"), kept.get("tag"), kept.get("time"), kept.get("title"), kept.get("message"), kept.get("url"), kept.get("icon")));
    }

    @Test
    public void deepLinkOnFirstLaunchGivesTheClickIdAndUtmValues() throws Exception {
        PushManager pm = PushManager.getInstance(app);
        pm.initializeSdk();
        // A first launch (isFirstLaunch is never set false here) with a link that carries
        // nv_anal_id and the three utm values.
        pm.handleDeepLink(Uri.parse("investorapp://open?utm_source=newsletter&utm_medium=email&utm_campaign=spring&nv_anal_id=clk-42"));
        // The link's click id is stored at once as the install click id.
        assertEquals("clk-42", prefs().getString("install_nv_anal_id", null));
        await(() -> prefs().getBoolean("ClickIdCheck", false));
        assertEquals("clk-42", prefs().getString("nv_anal_id", null));
        // Since the link gave the click id, the server's click lookup is never asked.
        assertTrue(sent("/fetch_click").isEmpty());

        // The utm values ride on a later settings request and are also kept in nv_utm_data.
        await(() -> sent("/settings").stream().anyMatch(r -> r.containsKey("utm_params")) && prefs().contains("nv_utm_data"));
        JSONObject utm = new JSONObject(sent("/settings").stream().filter(r -> r.containsKey("utm_params")).findFirst().get().get("utm_params"));
        assertEquals("newsletter email spring", utm.getString("utm_source") + " " + utm.getString("utm_medium") + " " + utm.getString("utm_campaign"));
    }

    @Test
    public void clickPayloadIsHandedOnceAndSdkPushesAreRecognised() throws Exception {
        PushManager pm = PushManager.getInstance(app);
        // A banner's call to action, as JsBridge hands it to NVClickHandler.
        Intent tap = new Intent(app, NVClickHandler.class).putExtra("isFromInApp", true).putExtra("clickButton", "1")
                .putExtra("nid", "5101").putExtra("target", "0").putExtra("activityToLaunch", MainActivity.class.getName())
                .putExtra("actionParamsArray", "[{\"k\":\"screen\",\"v\":\"portfolio\"}]").putExtra("actionExtra", "{}");
        // setup() runs NVClickHandler on this intent, which stores the click payload for
        // getClickPayload.
        Robolectric.buildActivity(NVClickHandler.class, tap).setup();
        JSONObject payload = pm.getClickPayload();
        // actionParamsArray's k/v pairs become the parameters object.
        assertEquals("portfolio", payload.getJSONObject("parameters").getString("screen"));
        // clickButton "1" becomes parameterIndex "button_1".
        assertEquals("button_1", payload.getString("parameterIndex"));
        // The payload is handed out only once; a second read returns null.
        assertNull(pm.getClickPayload());

        // An FCM receive intent carrying nv_source "1" counts as an SDK push.
        assertTrue(pm.isNvPayload(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("nv_source", "1")));
        assertFalse(pm.isNvPayload(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Hi")));
        // An intent with no action and nv_source as an int is not recognised.
        assertFalse(pm.isNvPayload(new Intent().putExtra("nv_source", 1)));
    }

    @Test
    public void logsTurnedOnForThisDeviceGoUp() throws Exception {
        // Logs are on (status 1) and this device's id is in the device list, so both filters apply
        // to this device.
        server.brand("1001").put("logs", Map.of("status", 1, "device_id", List.of(device)));
        started();
        // The replayed settings request's dump (device filter), then the token fetch's error log
        // with data (status filter), both through LogSender and ErrorLogTask.
        await(() -> uploaded("\"Tag\":\"NV-SIAA\"") != null && uploaded("\"Tag\":\"NV-SRIA\"") != null);
        // The device-filtered upload carries the settings request dump.
        assertTrue(uploaded("\"Tag\":\"NV-SIAA\"").contains("Settings REQ"));
        // The status-filtered upload is a JSON object carrying the brand id and SDK version.
        JSONObject error = new JSONObject(uploaded("\"Tag\":\"NV-SRIA\""));
        assertEquals(1001, error.getInt("BrandID"));
        assertEquals("5.4.9.3", error.getString("sdk_version"));
    }

    private long printed(String part) {
        // Counts lines under the EngageKit tag that start with the given prefix.
        return ShadowLog.getLogsForTag("EngageKit").stream().filter(l -> l.msg.startsWith(part)).count();
    }

    @Test
    public void loggingWithDataBeforeTheSdkHasAContextOnlyPrints() {
        // appContext is static, so the test saves it and restores it in finally for later tests.
        Context had = PushManager.appContext;
        PushManager.appContext = null;
        // With no context and no config reader, logWithData only prints.
        VisitorLogger.configReader = null;
        try {
            VisitorLogger.logWithData(VisitorLogger.LogLevel.ERROR, "NV-T", "early", 1, new JSONObject());
        } finally {
            PushManager.appContext = had;
        }
        // Printed exactly once, and the call didn't throw.
        assertEquals(1, printed("{NV-T} early"));
    }

    @Test
    public void loggingWorksInAnAppWithNoMetaData() {
        // Removing the app's meta-data leaves the logger nothing to read its settings from.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        VisitorLogger.logWithContext(app, VisitorLogger.LogLevel.ERROR, "NV-T", "no meta-data", 1);
        // The line is still printed, once.
        assertEquals(1, printed("{NV-T} no meta-data"));
    }

    @Test
    public void aLogFileThatCannotBeWrittenIsReportedOnce() throws Exception {
        // A file where the log folder goes: every write fails, as on a full storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/nv_logs_1001");
        // Creates the parent folders, then a plain file at the folder's own path, so the logger
        // can't create the folder or write into it.
        folder.getParentFile().mkdirs();
        folder.createNewFile();
        // The permission and the debuggable flag below let the logger try the file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // a debug build, which prints its logs
        PushManager.getInstance(app);
        // A static switch, reset in finally so later tests don't write logs.
        VisitorLogger.is_enable_log = true;
        try {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-T", "to the file", 1);
            // The write happens on the SDK's own thread, so the test waits a second for the
            // failure to be reported.
            Thread.sleep(1000);
            long failures = printed("{NV-L}");
            Thread.sleep(1000);
            // At least one {NV-L} failure line was printed.
            assertTrue(failures >= 1);
            // No new failure lines appeared in the next second, so the failure was reported once.
            assertEquals(failures, printed("{NV-L}"));
        } finally {
            VisitorLogger.is_enable_log = false;
        }
    }

    private String uploaded(String part) {
        // Holds the list's lock while searching, and returns the first upload containing the text,
        // or null.
        synchronized (server.logs()) {
            return server.logs().stream().filter(l -> l.contains(part)).findFirst().orElse(null);
        }
    }
}
