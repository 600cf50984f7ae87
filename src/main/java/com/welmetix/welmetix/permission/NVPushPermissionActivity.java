/*
 * Asks the user for notification permission, either directly through the system prompt or first
 * through a custom popup built from intent extras. onCreate picks the path from the
 * "nv_push_permission_native_prompt" extra; on the popup path it shows DefaultPopupView or
 * TemplatePopupView, registers onPermissionResult as the static popupListener, and updates popup
 * counters in PlainPrefs. An accepted popup and the native path both reach
 * requestPostNotifications, whose system prompt answer arrives in onRequestPermissionsResult.
 * Outcomes are reported to PushPermissionController.notifyStatus as "success", "fail" or "error",
 * each followed by finish().
 */
package com.welmetix.welmetix.permission;

import app.prefs.PlainPrefs;

import app.permission.PushPermissionController;
import app.permission.PopupCallback;

import popup.DefaultPopupView;
import popup.TemplatePopupView;

import app.device.AppIconLoader;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import app.push.FcmTokenRegistrar;

import app.notify.api.PushManager;

import app.log.VisitorLogger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

public class NVPushPermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public final String logTag = "NV-PPA";
    /**
     * Static, so it is shared by all instances and holds the listener of the most recently set up
     * popup; setPopupListener overwrites it.
     */
    public static PopupCallback popupListener;
    public PlainPrefs prefs;
    /**
     * onRequestPermissionsResult acts only on this code; results for any other code are ignored.
     */
    public final int permissionRequestCode = 127;
    /**
     * Also decides on denial whether the shown-count preference rises: only popup-path denials
     * count.
     */
    public boolean nativePrompt;
    /**
     * Stays 1, choosing TemplatePopupView, unless the design extra supplies another templateID.
     */
    public int popupTemplate = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PlainPrefs(NVPushPermissionActivity.this);
        Intent intentValue = getIntent();
        nativePrompt = intentValue.getBooleanExtra("nv_push_permission_native_prompt", false);
        if(nativePrompt){
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below it the
            // request reports success when notifications are on, and a denial when they are off.
            requestPostNotifications();
        }else{
            AppIconLoader iconLoader = new AppIconLoader(NVPushPermissionActivity.this);
            // Prepared before either popup view is built; the native path creates no icon loader.
            iconLoader.prepare(NVPushPermissionActivity.this);
            try {
                NVPopupDesign nvPopupDesign = intentValue.getParcelableExtra("nv_custom_push_permission_popup_data");
                // With no design extra, the default template 1 stays in effect.
                if(nvPopupDesign!=null){
                    popupTemplate = nvPopupDesign.templateID;
                }
                if(popupTemplate == 0) {
                    DefaultPopupView popupView = new DefaultPopupView(NVPushPermissionActivity.this);
                    View view = popupView.createView(intentValue);
                    setContentView(view);
                }else{
                    TemplatePopupView popupView = new TemplatePopupView(NVPushPermissionActivity.this);
                    View view = popupView.createView(intentValue);
                    setContentView(view);
                }
                // Set only after setContentView succeeds, so a failure while building the view
                // leaves the previous listener in place.
                this.setPopupListener(this::onPermissionResult);
                int countInSession = prefs.getPrefs().getInt("nv_pushPermPopupCountInSession", 0);
                // First display in this session counts as a new session for the popup
                if (countInSession == 0) {
                    // Both branches add one, e.g. a stored 0 becomes 1 and a stored 3 becomes 4,
                    // so this counts sessions in which the popup appeared.
                    int popupSessionCount = prefs.getPrefs().getInt("nv_pushPermissionPopupCount", 0);
                    if (popupSessionCount == 0) {
                        popupSessionCount = 1;
                    } else {
                        popupSessionCount++;
                    }
                    VisitorLogger.log(VisitorLogger.LogLevel.DEBUG, logTag, "Push Permission Popup's Session Count => "+popupSessionCount, 0);
                    prefs.putInt("nv_pushPermissionPopupCount", popupSessionCount);
                }
                // Rises on every display; once it is past 0, later displays in the session leave
                // the session count alone.
                countInSession++;
                prefs.putInt("nv_pushPermPopupCountInSession", countInSession);
                // Set only after the popup is shown and counted; the catch path below leaves it
                // unchanged.
                PushManager.pendingReset = true;
            } catch (Exception e) {
                // Any failure while building the popup or saving counters reports "error" and
                // closes without a prompt.
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 1);
                PushPermissionController controller = new PushPermissionController();
                controller.notifyStatus("error", "Something went wrong with error -----> " + e);
                finish();
            }
        }
    }

    public void setPopupListener(PopupCallback popupCallback) {
        popupListener = popupCallback;
    }

    /**
     * Custom popup result. Accepting leads on to the system prompt (on API 33 and later; below it
     * to the notifications-enabled check); declining ends with "fail".
     */
    public final void onPermissionResult(boolean granted) {
        if (granted) {
            requestPostNotifications();
        } else {
            handleDenied();
        }
    }

    /**
     * If notifications are already enabled, it marks the popup as shown and reports success with
     * no prompt; otherwise it requests the permission and the activity stays open until
     * onRequestPermissionsResult answers.
     */
    public final void requestPostNotifications() {
        boolean notificationsEnabled = false;
        try{
            notificationsEnabled = NotificationManagerCompat.from(NVPushPermissionActivity.this).areNotificationsEnabled();
            if (notificationsEnabled) {
                prefs.putBoolean("nv_isPushPermissionPopupShown", true);
                PushPermissionController controller = new PushPermissionController();
                controller.notifyStatus("success", "Push permission is already active on this device.");
                finish();
            } else {
                try {
                    ActivityCompat.requestPermissions(NVPushPermissionActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, permissionRequestCode);

                }catch (Exception e){
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = "+e, 1);
                    PushPermissionController controller = new PushPermissionController();
                    controller.notifyStatus("error", "Something went wrong with error ---> "+e);
                    finish();
                }
            }
        }catch (Exception e){
            // Covers failures of the enabled check itself or of reporting success, also ending
            // with "error".
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = "+e, 1);
            PushPermissionController controller = new PushPermissionController();
            controller.notifyStatus("error", "Something went wrong with error ----> "+e);
            finish();
        }
    }

    /**
     * Marks the popup as not shown and reports "fail"; finish() sits outside the try, so it runs
     * even if reporting throws.
     */
    public final void handleDenied() {
        try {
            prefs.putBoolean("nv_isPushPermissionPopupShown", false);
            PushPermissionController controller = new PushPermissionController();
            controller.notifyStatus("fail", "Popup launched. User denied SDK's custom popup permission.");
        }catch (Exception e){
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = "+e, 1);
            PushPermissionController controller = new PushPermissionController();
            controller.notifyStatus("fail", "Something went wrong with error --> "+e);
        }
        finish();
    }

    /**
     * An empty grantResults, which the system passes when the request is interrupted, counts as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            try {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prefs.putBoolean("nv_isPushPermissionPopupShown", true);
                    // On grant, the token fetch is started before success is reported.
                    FcmTokenRegistrar tokenRegistrar = new FcmTokenRegistrar(NVPushPermissionActivity.this);
                    tokenRegistrar.fetchToken(Boolean.FALSE);
                    PushPermissionController controller = new PushPermissionController();
                    controller.notifyStatus("success", "Popup launched. User granted permission.");
                    finish();
                } else {
                    if (!nativePrompt) {
                        // Only popup-path denials raise this count, e.g. 2 becomes 3; native-path
                        // denials only clear the shown flag.
                        int tempCount = prefs.getPrefs().getInt("nv_isPushPermissionPopupShownCount", 0);
                        tempCount++;
                        prefs.putInt("nv_isPushPermissionPopupShownCount", tempCount);
                    }
                    prefs.putBoolean("nv_isPushPermissionPopupShown", false);
                    PushPermissionController controller = new PushPermissionController();
                    controller.notifyStatus("fail", "Popup launched. User denied permission.");
                    finish();
                }
            } catch (Exception e) {
                // A failure while storing or reporting the result is reported as "error" instead.
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 1);
                PushPermissionController controller = new PushPermissionController();
                controller.notifyStatus("error", "Something went wrong with error -> " + e);
                finish();
            }
        }
    }
}
