/*
 * Drives the SDK's push-permission flow on a simulated Android 13+ device, with notifications off
 * until POST_NOTIFICATIONS is granted. Each test calls PushManager, rebuilds the
 * NVPushPermissionActivity from the intent the host started, and taps a popup button found by its
 * text. It then answers the system prompt by granting or denying on the application shadow and
 * handing the result to onRequestPermissionsResult. Every callback is stored in outcomes as
 * "status: message". Tests assert on the last outcome and on the counters and pause date the
 * controller keeps in the "WelmeTix" preferences.
 */
package com.welmetix.welmetix.permission;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static com.welmetix.welmetix.internal.ClickTargetsTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.DateUtils;
import app.notify.api.PushManager;

/** requestPushPermission / requestPermissionFromUser as the app calls them (sdk 35: POST_NOTIFICATIONS is a runtime permission). */
@RunWith(RobolectricTestRunner.class)
public class PushPermissionPopupTest {

    /**
     * Launching activity; its shadow records every intent the SDK starts, which startedPopup and
     * the assertNull checks drain.
     */
    private Activity host;
    /**
     * The preference file the controller's counters, flags and pause date are read from and
     * asserted on.
     */
    private SharedPreferences prefs;
    /**
     * Callbacks in arrival order; a key missing from the JSON becomes "", so a callback without a
     * message reads as "status: ".
     */
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = host.getSharedPreferences("WelmeTix", 0);
        PushManager.pendingReset = false; // static: a new test is a new app launch
        // As on Android 13+, notifications are off until POST_NOTIFICATIONS is granted.
        shadowOf(host.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    }

    private void record(JSONObject info) {
        outcomes.add(info.optString("status") + ": " + info.optString("message"));
    }

    /**
     * Throws IndexOutOfBoundsException when no callback has arrived yet, so a test calling it too
     * early fails loudly.
     */
    private String last() {
        return outcomes.get(outcomes.size() - 1);
    }

    private void request(NVPopupDesign design) {
        PushManager.getInstance(host).requestPushPermission(design, this::record);
    }

    /** The popup activity the last request started, or null when none was started. */
    private NVPushPermissionActivity startedPopup() {
        // Taking the next started intent consumes it, so a second call sees the following start or
        // null.
        Intent started = shadowOf(host).getNextStartedActivity();
        if (started == null) return null;
        assertEquals(NVPushPermissionActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the lifecycle through resume, so the popup's views exist and findViewById
        // works straight after.
        return Robolectric.buildActivity(NVPushPermissionActivity.class, started).setup().get();
    }

    /**
     * Depth-first search for a Button whose text equals the given text exactly; the first match in
     * child order wins, and null means no such button.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The system's answer to request code 127, after the user granted or denied it. */
    private void answerSystemPrompt(NVPushPermissionActivity popup, boolean grant) {
        // Robolectric records the permission request instead of showing a dialog; the request must
        // be made with code 127 and only POST_NOTIFICATIONS.
        ShadowActivity.PermissionsRequest asked = shadowOf(popup).getLastRequestedPermission();
        assertEquals(127, asked.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, asked.requestedPermissions);
        // The request also appears on the host's shadow as a started activity with the platform's
        // request-permissions action, and reading it here drains it before later null checks.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(host).getNextStartedActivity().getAction());
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(POST_NOTIFICATIONS);
        // The result is read back with checkSelfPermission after the grant or denial, so it is
        // PERMISSION_GRANTED or PERMISSION_DENIED to match the app state.
        popup.onRequestPermissionsResult(127, asked.requestedPermissions, new int[]{popup.checkSelfPermission(POST_NOTIFICATIONS)});
    }

    @Test
    public void popupAllowThenSystemGrantReportsSuccessAndFetchesTheToken() throws Exception {
        // Seeds a sender id and an active flag for the step that runs once permission is granted.
        prefs.edit().putString("senderID", "1234").putString("nvPushActive", "1").commit();
        request(new NVPopupDesign());
        NVPushPermissionActivity popup = startedPopup();
        // Nothing is reported while the popup waits for a tap.
        assertTrue(outcomes.isEmpty());
        // Template 1's card shows the app icon above the title.
        ViewGroup card = (ViewGroup) ((ViewGroup) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(((ImageView) card.getChildAt(0)).getDrawable() != null);
        button(popup.findViewById(android.R.id.content), "Allow").performClick();
        answerSystemPrompt(popup, true);

        assertEquals("success: Popup launched. User granted permission.", last());
        assertTrue(popup.isFinishing());
        assertTrue(prefs.getBoolean("nv_isPushPermissionPopupShown", false));
        // The token fetch reached Firebase, which answers (here with an error: no Google services) under the registrar's tag.
        await(() -> ShadowLog.getLogsForTag("EngageKit").stream().anyMatch(l -> l.msg.startsWith("{NV-SRIA}")));
        // Once granted, later requests report success without a popup.
        request(new NVPopupDesign());
        assertEquals("success: Push Notification Settings is ON.", last());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void systemDenialIsCountedAndTheNextRequestWaitsForTheNextLaunch() {
        NVPopupDesign design = new NVPopupDesign();
        design.templateID = 0; // DefaultPopupView
        request(design);
        NVPushPermissionActivity popup = startedPopup();
        button(popup.findViewById(android.R.id.content), "Allow").performClick();
        answerSystemPrompt(popup, false);

        assertEquals("fail: Popup launched. User denied permission.", last());
        assertTrue(popup.isFinishing());
        // The default here is true, so the assertion passes only if false was actually stored.
        assertFalse(prefs.getBoolean("nv_isPushPermissionPopupShown", true));
        // One denial raises all three counters from 0 to 1.
        assertEquals(1, prefs.getInt("nv_isPushPermissionPopupShownCount", 0));
        assertEquals(1, prefs.getInt("nv_pushPermissionPopupCount", 0));
        assertEquals(1, prefs.getInt("nv_pushPermPopupCountInSession", 0));
        // Same design, same launch: the per-session count of 1 now refuses, so no popup is
        // started.
        request(design);
        assertEquals("fail: Next popup will appear in next app launch..", last());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void controllerRulesRefuseOrShowThePopup() {
        NVPopupDesign design = new NVPopupDesign();
        design.resumeInDays = 3;
        // Paused a day ago: two days are left.
        prefs.edit().putString("nv_pushPermissionPopupPauseDate", DateUtils.formatNowPlusHours("-25")).commit();
        request(design);
        assertEquals("fail: According to the resumeInDays set by the user, next popup will be shown after 2 day(s).", last());
        assertNull(shadowOf(host).getNextStartedActivity());

        // Paused three days ago: the pause ends and the popup shows; "Maybe later" refuses it.
        prefs.edit().putString("nv_pushPermissionPopupPauseDate", DateUtils.formatNowPlusHours("-73")).commit();
        request(design);
        assertFalse(prefs.contains("nv_pushPermissionPopupPauseDate"));
        NVPushPermissionActivity popup = startedPopup();
        button(popup.findViewById(android.R.id.content), "Maybe later").performClick();
        assertEquals("fail: Popup launched. User denied SDK's custom popup permission.", last());
        assertTrue(popup.isFinishing());
        // "Maybe later" ends the flow without ever asking the system.
        assertNull(shadowOf(popup).getLastRequestedPermission());

        // Next launch: this session has had its one popup.
        PushManager.pendingReset = false;
        request(design);
        assertEquals("fail: This session limit has exceeded. Next popup will resume in next session..", last());

        // Shown in more sessions than allowed: a pause starts.
        prefs.edit().putInt("nv_pushPermPopupCountInSession", 0).putInt("nv_pushPermissionPopupCount", 2).commit();
        request(design);
        // Only the prefix is checked, because the message continues after it.
        assertTrue(last().startsWith("fail: Session count for popup set by the user has been exceeded."));
        assertTrue(prefs.contains("nv_pushPermissionPopupPauseDate"));
        assertFalse(prefs.contains("nv_pushPermissionPopupCount"));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void requestPermissionFromUserGoesStraightToTheSystemPrompt() {
        // Skips the custom popup: the activity goes straight to the system request.
        PushManager.getInstance(host).requestPermissionFromUser(this::record);
        NVPushPermissionActivity prompt = startedPopup();
        // No "Allow" button shows that no popup view was drawn.
        assertNull(button(prompt.findViewById(android.R.id.content), "Allow"));
        answerSystemPrompt(prompt, false);
        assertEquals("fail: Popup launched. User denied permission.", last());
        // This path leaves the popup's shown counter untouched.
        assertEquals(0, prefs.getInt("nv_isPushPermissionPopupShownCount", 0));

        // Notifications already on: success without a prompt.
        shadowOf(host.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        PushManager.getInstance(host).requestPermissionFromUser(this::record);
        // An activity is still started, but it reports success and finishes without making a
        // request.
        prompt = startedPopup();
        assertEquals("success: Push permission is already active on this device.", last());
        assertNull(shadowOf(prompt).getLastRequestedPermission());
        assertTrue(prompt.isFinishing());
    }

    /** Android 5.1 (API 22), the oldest the app runs on, with the app's notifications blocked in its settings. */
    private void onApi22WithNotificationsBlocked() {
        // SDK_INT is set after the host exists, so only code that reads it later sees API 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        // That platform has no POST_NOTIFICATIONS, so its package manager never grants it.
        PackageInfo app = shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName());
        app.requestedPermissions = Arrays.stream(app.requestedPermissions).filter(p -> !POST_NOTIFICATIONS.equals(p)).toArray(String[]::new);
        // Sets the post-notification app-op to ignored for this app's uid and package.
        shadowOf(host.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_POST_NOTIFICATION,
                host.getApplicationInfo().uid, host.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    @Test
    public void belowApi23TheNativePromptReportsAndFinishes() {
        onApi22WithNotificationsBlocked();
        PushManager.getInstance(host).requestPermissionFromUser(this::record);
        NVPushPermissionActivity prompt = startedPopup();
        // The result reaches the callback only after queued main-thread work runs.
        ShadowLooper.idleMainLooper();
        assertEquals("fail: Popup launched. User denied permission.", last());
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void belowApi23AcceptingThePopupReportsAndFinishes() {
        // The popup as PushPermissionController launches it (PushManager asks for it on API 33 and later).
        request(new NVPopupDesign());
        // The request is made while SDK_INT is still 35, so the popup is launched; the switch to
        // 22 happens before the popup activity is built.
        onApi22WithNotificationsBlocked();
        NVPushPermissionActivity popup = startedPopup();
        button(popup.findViewById(android.R.id.content), "Allow").performClick();
        // Lets the main looper run the queued work after the tap, so the outcome is in before the
        // asserts.
        ShadowLooper.idleMainLooper();
        assertEquals("fail: Popup launched. User denied permission.", last());
        assertTrue(popup.isFinishing());
    }
}
