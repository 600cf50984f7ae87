/*
 * An Activity that handles a tap on a push notification or an in-app banner, using the extras of
 * the Intent that started it. onCreate copies those extras into public fields, records click
 * statistics for push clicks, then calls handleTarget, which carries out the action coded in
 * target: start an activity of this app, open a URL, open another app or its store page, share
 * text or dial a number. Every other method reads the fields onCreate fills (context, target, url,
 * actionParamsArray, clickTypeKey and others), so onCreate must run first. For push clicks
 * handleTarget then clears the badge, the stored notification entry and the shown notification,
 * and may submit a rating. finishClickHandling closes the activity after a short delay, and click
 * details reach the host app through the PlainPrefs keys click_Data and click_Signal.
 */
package com.welmetix.welmetix.internal;

import app.log.VisitorLogger;

import app.autostart.GifPushNotifier;

import app.device.NvUtils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.ArrayList;

import app.notify.api.PushManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.push.SettingsTask;

import app.badge.BadgeManager;

import app.ad.NotificationEntry;

import app.network.LocalDataManager;

import app.prefs.PlainPrefs;

import app.push.PushStatsSender;

import push.RatingTask;

import app.analytics.JourneyStore;

import app.callbacks.CountListener;

/**
 * All state lives in public fields that onCreate fills once, so the methods below share values
 * through them rather than through parameters.
 */
public class NVClickHandler extends Activity implements Serializable {
    /**
     * Tag passed to every VisitorLogger call; copyToClipboard passes the same literal directly
     * instead of this field.
     */
    public final String logTag = "NV-CHS";
    /**
     * Assigned to this activity at the start of onCreate; it is the Context used to start
     * activities, read preferences and log.
     */
    public Context context;

    /**
     * Filled from intent extras in onCreate: notificationId from "nid" and sessionId from "sid".
     * clickTypeKey records whether clickTypeValue came from the "clickType" or the "actionType"
     * extra, and pushNotificationId is chosen later in resetNotificationCount.
     */
    public String pushNotificationId, sessionId, notificationId, clickSource, tag, target, url, statsType,
            activityToLaunch, callToAction, actionParamsArray, type, clickTypeKey, clickTypeValue;
    /**
     * fragment is split off activityToLaunch by splitFragmentFromActivity; askReview "0" sends the
     * rating request in the background; ratingApi is a prefix that the rating number is appended
     * to.
     */
    public String fragment, askReview, ratingApi;
    public int rating;
    /**
     * True whenever the intent carries an isFromInApp extra, whatever its value; it selects the
     * banner or the push path in almost every method.
     */
    public boolean fromInApp;

    /**
     * Loaded from LocalDataManager in resetNotificationCount; each element is cast to
     * NotificationEntry.
     */
    public ArrayList pushNotificationList = new ArrayList();
    /**
     * Built by launchActivity, then read back by sendPushClickData, so the click data holds
     * exactly the extras the launched activity received.
     */
    public Intent launchIntent;
    public String journeyInfo;
    public String actionExtra;
    /**
     * Reparsed from actionParamsArray by addActionExtras and buildActionParams; notifyPushClicked
     * checks it to decide whether to attach attributes.
     */
    public JSONArray actionArray;
    /**
     * Defaults to "1"; for banner clicks onCreate replaces it with the clickButton extra, and
     * sendBannerClickData maps "1" to button_1 and any other value to button_2.
     */
    public String clickButton = "1";
    /**
     * Only set when the stats_url extra is non-empty and not the literal "null"; sendStats picks
     * its PushStatsSender constructor by whether this is set.
     */
    public String statsUrl;
    /**
     * Static and false by default; when true, a push click with a non-empty click id runs
     * SettingsTask at once instead of storing the id in preferences.
     */
    public static boolean clickTrackingEnabled = false;

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. The
     * finish flag only adds task flags; finishClickHandling runs either way once the activity has
     * started.
     */
    public void dialNumber(String phone, boolean finish) {
        try {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Dialling Number", 1);
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            if (finish) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            context.startActivity(intent);
            // Reached only when startActivity did not throw, so on a failed start this activity
            // stays open.
            finishClickHandling();
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error58 = " + e, 0);
        }
    }

    /**
     * When the id equals GifPushNotifier.defaultId and that class holds a manager, the
     * notification is cancelled through it with its own stored tag and the tag argument is
     * ignored. Otherwise the system NotificationManager cancels by tag and id, or by id alone when
     * the tag is null or empty.
     */
    public void cancelNotification(int notificationId, String tag) {
        try {
            // Cleared on every call, before either branch runs.
            GifPushNotifier.clearFlag = false;
            if (GifPushNotifier.notificationManager != null && notificationId == GifPushNotifier.defaultId) {
                if (GifPushNotifier.notificationTag != null && !GifPushNotifier.notificationTag.isEmpty()) {
                    GifPushNotifier.notificationManager.cancel(GifPushNotifier.notificationTag, GifPushNotifier.defaultId);
                } else {
                    GifPushNotifier.notificationManager.cancel(GifPushNotifier.defaultId);
                }
            } else {
                try {
                    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mNotificationManager != null) {
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Cancel Notification", 2);
                        if (tag != null && !tag.isEmpty()) {
                            mNotificationManager.cancel(tag, notificationId);
                        } else {
                            mNotificationManager.cancel(notificationId);
                        }
                    }
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error49 = " + e, 0);
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error50 = " + e, 0);
        }
    }

    /**
     * Posted to the main looper, so the method returns before the reset happens. The runnable
     * stores 0 under badge_count in the "WelmeTix" preferences and sets the launcher badge to 0
     * through BadgeManager.
     */
    public void resetBadgeCount() {
        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Change Badge Count", 1);
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences welmeTixData = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = welmeTixData.edit();
                    editor.putInt("badge_count", 0);
                    editor.apply();
                    BadgeManager.setBadgeCount(context, 0);
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error44 = " + e, 0);
                }
            }
        });
    }

    /**
     * The extra may be a JSON object or a JSON array whose first element holds the text under
     * "copy". For {"copy":"AB"} the first parse yields "AB". For [{"copy":"AB"}] the first parse
     * fails, error is set, and the array parse yields "AB". A missing or empty value copies
     * nothing.
     */
    public void copyToClipboard(String extras) {
        boolean error = false;
        String stringData = null;

        try {

            stringData = new JSONObject(extras).getString("copy");
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-CHS", "Error47 = " + e, 1);
            error = true;
        }

        // The array form is tried only after the object form has failed.
        if (error) {
            try {
                stringData = new JSONArray(extras).getJSONObject(0).getString("copy");
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-CHS", "Error48 = " + e, 0);
            }
        }

        if (stringData != null && !stringData.isEmpty()) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", stringData);
            if (clipboard != null)
                clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * finish() runs 100 ms later on the main looper and this method returns at once. Code after a
     * call still runs, which is how handleTarget goes on to its push cleanup.
     */
    public final void finishClickHandling() {
        try {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Going to finish click handing work !!", 0);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error65 = " + e, 0);
        }
    }

    /**
     * Target codes: "0" starts an activity of this app and stores click data, "1" opens url, "2"
     * opens the app whose package name is in url, "3" shares url as text, "4" dials url. Cases 0
     * and 1 finish here, while 2 to 4 leave finishing to the called method. A null, empty or
     * unknown target only finishes.
     */
    public final void handleTarget() {
        try {
            if (target != null && !target.isEmpty()) {
                switch (target) {
                    case "0":
                        try {
                            // launchActivity builds launchIntent, which sendPushClickData then
                            // reads, so this order is required.
                            launchActivity();
                            if (fromInApp) {
                                sendBannerClickData();
                            } else {
                                sendPushClickData(launchIntent);
                            }
                            finishClickHandling();
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error32 = " + e, 0);
                        }
                        break;
                    case "1":
                        try {
                            openUrl(url);
                            finishClickHandling();
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error33 = " + e, 0);
                        }
                        break;
                    case "2":
                        try {
                            openThirdPartyApp(url, true);
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error34 = " + e, 0);
                        }
                        break;
                    case "3":
                        try {
                            shareText(url, true);
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error35 = " + e, 0);
                        }
                        break;
                    case "4":
                        try {
                            dialNumber(url, true);
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error36 = " + e, 0);
                        }
                        break;
                    default:
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error37 = Action Not Available ", 0);
                        finishClickHandling();
                }
            } else {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error38 target is null ", 0);
                finishClickHandling();
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error39 = " + e, 0);
        }
        // Runs for every push click after the switch, whichever target ran and even if it failed:
        // it resets the badge, removes the stored entry, cancels the shown notification, calls
        // NvUtils.init and submits any rating.
        if (!fromInApp) {
            resetBadgeCount();
            resetNotificationCount();
            if (notificationId != null)
                cancelNotification(Integer.parseInt(notificationId), tag);
            NvUtils.init(this);
            submitRating();
        }
    }

    /**
     * It first tries the market: scheme. If no activity handles it, ActivityNotFoundException
     * switches to the web details page for the same package.
     */
    public final void openPlayStore(String appPackageName, boolean finish) {
        try {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Going to Play Store", 1);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setData(Uri.parse("market://details?id=" + appPackageName));
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                context.startActivity(intent);
            }
            finishClickHandling();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error57 = " + e, 0);
        }
    }

    /**
     * Builds an explicit ACTION_MAIN intent for the class named by activityToLaunch inside this
     * app's package. activityToLaunch must already have any ",fragment" part removed by
     * splitFragmentFromActivity. The extras added are the action params, source "nv", nv_type
     * banner or push, and fragment.
     */
    public void launchActivity() {
        try {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Launch Activity", 0);

            String applicationPackageName = context.getPackageName();
            launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.setComponent(new ComponentName(applicationPackageName, activityToLaunch));
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Also fills actionArray, which notifyPushClicked reads a few lines below.
            launchIntent = addActionExtras(launchIntent);
            launchIntent.putExtra("source", "nv");

            if (fromInApp) {
                launchIntent.putExtra("nv_type", "banner");
            } else {
                // For push clicks the in-app callback runs before the intent is started.
                notifyPushClicked();
                launchIntent.putExtra("nv_type", "push");
            }

            if (launchIntent != null && fragment != null) {
                launchIntent.putExtra("fragment", fragment);
            }

            // A failed start is logged as Error53 and the method still returns normally, so
            // handleTarget goes on to store click data and finish.
            try {
                startActivity(launchIntent);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error53 = " + e, 0);
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error54 = " + e, 0);
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * entry; the store page is then opened instead, and openPlayStore finishes this activity
     * itself.
     */
    public void openThirdPartyApp(String appPackageName, boolean finish) {
        try {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Open Third Party App", 1);
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(launchIntent);
                if (finish) finishClickHandling();
            } else {
                openPlayStore(appPackageName, finish);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error56 = " + e, 0);
        }
    }

    /**
     * Opens url with ACTION_VIEW. Finishing is left to callers (handleTarget and submitRating),
     * except that when PushManager.centerDismissed is set this activity is finished at once; the
     * cast works because context is this activity.
     */
    public void openUrl(String url) {
        try {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Open Url", 1);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);
            if (PushManager.centerDismissed) {
                try {
                    ((Activity) context).finish();
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error55 = " + e, 0);
                }
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error32 = " + e, 0);
        }
    }

    /**
     * actionParamsArray is a JSON array of objects with k (extra key), d (type code), v (value)
     * and an optional ap (parameter index). Entries without ap are always added, together with the
     * callToAction extra. Entries with ap are added only when they match the clicked element, and
     * their ap is rewritten first so putActionParam stores the new value as the parameterIndex
     * extra.
     */
    public final Intent addActionExtras(Intent launchIntent) {
        try {
            if (actionParamsArray != null && !actionParamsArray.equals("")) {

                actionArray = new JSONArray(actionParamsArray);

                for (int i = 0; i < actionArray.length(); i++) {

                    JSONObject actionJSONObject = actionArray.getJSONObject(i);

                    if (actionJSONObject.has("ap")) {
                        String parameterIndex = actionJSONObject.getString("ap");
                        // actionType: clickTypeValue "2" matches ap "slide_2", which is rewritten
                        // to "slide_3", one higher than the value.
                        if (clickTypeKey.equals("actionType")) {
                            int id = Integer.parseInt(clickTypeValue);

                            if (parameterIndex.equals("slide_" + id)) {
                                id++;
                                // put changes the object held in actionArray, so the field now
                                // holds the rewritten ap; buildActionParams reparses the string
                                // and does not see it.
                                actionJSONObject.put("ap", "slide_" + id);
                                launchIntent = putActionParam(actionJSONObject, launchIntent);
                            }
                        } else if (clickTypeKey.equals("clickType")) {

                            if (clickTypeValue.equals("0") && parameterIndex.equals("default")) {
                                actionJSONObject.put("ap", "default");
                                launchIntent = putActionParam(actionJSONObject, launchIntent);
                            } else {
                                int id = Integer.parseInt(clickTypeValue);
                                if (parameterIndex.equals("action" + id)) {
                                    actionJSONObject.put("ap", "button_" + id);
                                    launchIntent = putActionParam(actionJSONObject, launchIntent);
                                }
                            }
                        }
                    } else {
                        // callToAction is written again for each entry without ap, with the same
                        // value every time.
                        launchIntent = putActionParam(actionJSONObject, launchIntent);
                        launchIntent.putExtra("callToAction", callToAction);
                    }
                }
            }
            return launchIntent;
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error40 = " + e, 0);
            return launchIntent;
        }
    }

    /**
     * Turns the entries into a map of k to typed v: d "1" gives an int, "2" a string and "3" a
     * boolean, while other d values are skipped. A missing k becomes the key "". For
     * [{"k":"n","d":"1","v":"5"}] the result is {"action_params":{"n":5},"notification_id":nid}.
     * Any parse error, such as v "x" with d "1", returns null.
     */
    public final JSONObject buildActionParams() {

        try {
            JSONObject kvp = new JSONObject();
            if (actionParamsArray != null && !actionParamsArray.isEmpty()) {

                actionArray = new JSONArray(actionParamsArray);
                for (int i = 0; i < actionArray.length(); i++) {

                    JSONObject actionJSONObject = actionArray.getJSONObject(i);

                    String key = "";
                    if (actionJSONObject.has("k")) key = actionJSONObject.getString("k");

                    String type = "";
                    if (actionJSONObject.has("d")) type = actionJSONObject.getString("d");

                    switch (type) {
                        case "1":
                            kvp.put(key, Integer.parseInt(actionJSONObject.getString("v")));
                            break;

                        case "2":
                            kvp.put(key, actionJSONObject.getString("v"));
                            break;

                        case "3":
                            // Boolean.parseBoolean yields true only for "true" in any case; every
                            // other string gives false.
                            kvp.put(key, Boolean.parseBoolean(actionJSONObject.getString("v")));
                            break;
                    }
                }
            }

            JSONObject result = new JSONObject();
            result.put("action_params", kvp);
            result.put("notification_id", notificationId);
            return result;
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error64 = " + e, 0);
            return null;
        }
    }

    /**
     * Uses nid, or sid when nid is absent, to find the entry to drop. It loads the stored list,
     * removes the first entry with that notificationId, saves the list under
     * "PushNotificationLists" even if nothing matched, and reports the new size to
     * PushManager.unreadCountCallback on the main thread.
     */
    public final void resetNotificationCount() {
        try {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "reset Notification Count", 0);
            if (notificationId != null) {
                pushNotificationId = notificationId;
            } else if (sessionId != null) {
                pushNotificationId = sessionId;
            }
            if (pushNotificationId != null) {
                LocalDataManager dataManager = new LocalDataManager(this);
                pushNotificationList = dataManager.loadPushNotifications();
                if (pushNotificationList != null && pushNotificationList.size() > 0) {

                    for (int i = 0; i < pushNotificationList.size(); i++) {
                        try {
                            NotificationEntry inAppEntry = (NotificationEntry) pushNotificationList.get(i);
                            if (inAppEntry.notificationId.equals(pushNotificationId)) {
                                // The loop breaks right after remove, so only the first match goes
                                // and no index shifts under the loop.
                                pushNotificationList.remove(i);
                                break;
                            }
                        } catch (Exception e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error41 = " + e, 0);
                        }
                    }
                }

                dataManager.saveList(pushNotificationList, "PushNotificationLists");

                // The runnable reads the field when it runs, so it reports the size of the list as
                // saved above.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CountListener countListener = PushManager.unreadCountCallback;
                        if (countListener != null)
                            countListener.onCountChanged(pushNotificationList.size());
                    }
                });
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error42 = " + e, 0);
        }
    }

    /**
     * Unlike buildActionParams, values are copied as plain strings with no type conversion, and
     * entries with ap are not filtered. A missing k or v throws and is logged as Error52, and then
     * no click data is stored.
     */
    public void sendBannerClickData() {
        try {
            JSONArray actionArray = new JSONArray(actionParamsArray);
            JSONObject actionParams = new JSONObject();
            for (int i = 0; i < actionArray.length(); i++) {
                JSONObject actionJSONObject = actionArray.getJSONObject(i);
                actionParams.put(actionJSONObject.getString("k"), actionJSONObject.getString("v"));
            }

            JSONObject callBackObject = new JSONObject();
            callBackObject.put("source", "nv");
            callBackObject.put("type", "banner");
            callBackObject.put("parameters", actionParams);
            callBackObject.put("ViewControllerToLoad", activityToLaunch);
            if (clickButton.equals("1")) {
                callBackObject.put("parameterIndex", "button_1");
            } else {
                callBackObject.put("parameterIndex", "button_2");
            }

            // The host app reads click_Data and knows new data is waiting through click_Signal.
            PlainPrefs prefs = new PlainPrefs(context);
            prefs.putString("click_Data", callBackObject.toString());
            prefs.putBoolean("click_Signal", true);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error52 = " + e, 0);
        }
    }

    /**
     * Every extra of the launch intent is copied into parameters, including source, nv_type,
     * fragment and the typed action params. parameterIndex is moved from there to the top level,
     * as "" when absent. A null intent, left when launchActivity failed before building it, throws
     * and is logged as Error51.
     */
    public void sendPushClickData(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            JSONObject obj = new JSONObject();
            for (String key : bundle.keySet()) {
                try {
                    // JSONObject.wrap converts the Bundle value to a JSON-compatible form; a key
                    // that still cannot be put is skipped silently.
                    obj.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                }
            }

            String index = obj.optString("parameterIndex");
            obj.remove("parameterIndex");

            JSONObject callBackObject = new JSONObject();
            callBackObject.put("source", "nv");
            callBackObject.put("type", "push");
            callBackObject.put("parameters", obj);
            callBackObject.put("ViewControllerToLoad", activityToLaunch);
            callBackObject.put("parameterIndex", index);

            PlainPrefs prefs = new PlainPrefs(context);
            prefs.putString("click_Data", callBackObject.toString());
            prefs.putBoolean("click_Signal", true);

        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error51 = " + e, 0);
        }
    }

    /**
     * Each extra is read in its own try, so one bad extra does not stop the rest. fromInApp must
     * be read before clickButton, the nid handling, the clipboard copy and the push-only stats
     * block, which all test it. When the intent has no extras the activity only finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            context = this;

            VisitorLogger.logWithContext(this, VisitorLogger.LogLevel.INFO, logTag, "Clicks Handling Work Start", 0);
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                try {
                    clickSource = intent.getStringExtra("sourceOfClick");
                    // A missing sourceOfClick leaves clickSource null; equals then throws, the
                    // catch logs it, click-id handling is skipped and parsing continues.
                    if (clickSource.equals("source-push")) {
                        String clid = intent.getStringExtra("_nv_pu_clid");
                        if (clickTrackingEnabled && clid != null && !clid.isEmpty()) {
                            runClickTask(clid);
                        } else {
                            // Reached when tracking is off or the id is empty; the id, possibly
                            // null, is kept under "_nv_pu_clid" for later use.
                            PlainPrefs prefs = new PlainPrefs(this);
                            prefs.putString("_nv_pu_clid", clid);
                        }
                    }
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error = " + e, 0);
                }
                try {
                    fromInApp = intent.hasExtra("isFromInApp");
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
                }
                try {
                    if (fromInApp)
                        clickButton = intent.getStringExtra("clickButton");
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
                }
                try {
                    if (intent.hasExtra("activityToLaunch"))
                        activityToLaunch = intent.getStringExtra("activityToLaunch");
                    else
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error3 = activityToLaunch not found", 0);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
                }
                try {
                    if (intent.hasExtra("actionParamsArray"))
                        actionParamsArray = intent.getStringExtra("actionParamsArray");
                    else
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error5 = actionParamsArray not found", 0);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
                }
                try {
                    if (intent.hasExtra("type"))
                        type = intent.getStringExtra("type");
                    else
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error7 = type not found", 0);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
                }
                try {
                    if (intent.hasExtra("callToAction"))
                        callToAction = intent.getStringExtra("callToAction");
                    else
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error9 = callToAction not found", 0);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
                }
                try {
                    // Read without hasExtra, so notificationId is null when "nid" is absent;
                    // handleTarget then skips cancelNotification.
                    notificationId = intent.getStringExtra("nid");
                    if (!fromInApp) {
                        PushManager.lastError = notificationId;
                        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "NID-Stored-ForEvent = " + notificationId, 2);
                    }

                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error11 = " + e, 0);
                }
                try {
                    if (intent.hasExtra("actionExtra")) {
                        actionExtra = intent.getStringExtra("actionExtra");
                        // The copy happens only for push clicks, before any target action runs.
                        if (!fromInApp)
                            copyToClipboard(actionExtra);
                    } else
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error12 = actionExtra not found", 0);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error13 = " + e, 0);
                }
                try {
                    if (intent.hasExtra("sid"))
                        sessionId = intent.getStringExtra("sid");
                    else
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error14 = sid not found", 0);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error15 = " + e, 0);
                }
                try {
                    if (intent.hasExtra("tag"))
                        tag = intent.getStringExtra("tag");
                    else
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error16 = tag not found", 0);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error17 = " + e, 0);
                }
                try {
                    if (intent.hasExtra("journeyInfo")) {
                        journeyInfo = intent.getStringExtra("journeyInfo");
                        if (journeyInfo != null && !journeyInfo.isEmpty()) {
                            new JourneyStore(this).storeJourneyInfo(journeyInfo);
                        }
                    } else
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error18 = journeyInfo not found", 0);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error19 = " + e, 0);
                }
                try {
                    if (intent.hasExtra("target"))
                        target = intent.getStringExtra("target");
                    else
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error20 = target not found", 0);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error21 = " + e, 0);
                }
                try {
                    if (intent.hasExtra("url"))
                        url = intent.getStringExtra("url");
                    else
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error22 = url not found", 0);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error23 = " + e, 0);
                }
                // clickTypeKey is set only on the push path: "clickType" when that extra exists,
                // otherwise "actionType" even if that extra is missing too, which leaves
                // clickTypeValue null.
                if (!fromInApp) {
                    if (intent.hasExtra("clickType")) {
                        clickTypeKey = "clickType";
                        clickTypeValue = intent.getStringExtra("clickType");
                    } else {
                        clickTypeKey = "actionType";
                        clickTypeValue = intent.getStringExtra("actionType");
                    }
                    try {
                        if (intent.hasExtra("stats_url")){
                            String sUrl = intent.getStringExtra("stats_url");
                            if (sUrl != null && !sUrl.isEmpty() && !sUrl.equals("null")) {
                                statsUrl = sUrl;
                            }
                        }
                        else
                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error42 = stats_url not found", 0);
                    } catch (Exception e) {
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error61 = " + e, 0);
                    }
                }
                try {
                    if (intent.hasExtra("rating"))
                        rating = intent.getIntExtra("rating", 0);
                    else
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error25 = rating not found", 0);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error26 = " + e, 0);
                }
                try {
                    if (intent.hasExtra("askReview"))
                        askReview = intent.getStringExtra("askReview");
                    else
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error27 = askReview not found", 0);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error28 = " + e, 0);
                }
                try {
                    if (intent.hasExtra("ratingApi"))
                        ratingApi = intent.getStringExtra("ratingApi");
                    else
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error29 = ratingApi not found", 0);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error30 = " + e, 0);
                }
                try {
                    // Push clicks without a statsType extra count as "clicks".
                    if (!fromInApp) {
                        if (intent.hasExtra("statsType"))
                            statsType = intent.getStringExtra("statsType");
                        else
                            statsType = "clicks";
                    }
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error31 = " + e, 0);
                }

                // Suppresses repeats for "inbox_click": notification ids already clicked are kept
                // as a JSON array under "nv_clicked_nid_in_center". With ["7"] stored, a click on
                // nid "7" sends no stats; a click on "8" stores ["7","8"] and sends stats. Other
                // stats types always send.
                if (!fromInApp) {
                    PlainPrefs prefs = new PlainPrefs(this);
                    boolean updatedID = true;
                    JSONArray jsonArray = null;
                    try {
                        if (statsType != null && !statsType.isEmpty() && statsType.equals("inbox_click")) {
                            if (prefs.getPrefs().contains("nv_clicked_nid_in_center")) {
                                String centerNotificationJsonArray = prefs.getPrefs().getString("nv_clicked_nid_in_center", null);
                                if (centerNotificationJsonArray != null && !centerNotificationJsonArray.isEmpty()) {
                                    jsonArray = new JSONArray(centerNotificationJsonArray);
                                    if (jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String nid = jsonArray.getString(i);
                                            if (nid.equals(notificationId)) {
                                                updatedID = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error62 = " + e, 0);
                    }
                    if (updatedID) {
                        if (statsType != null && !statsType.isEmpty() && statsType.equals("inbox_click")) {
                            if (jsonArray == null || jsonArray.length() <= 0) {
                                jsonArray = new JSONArray();
                            }
                            jsonArray.put(notificationId);
                            prefs.putString("nv_clicked_nid_in_center", String.valueOf(jsonArray));
                        }
                        // Both branches pass clickTypeValue; only the first argument changes,
                        // naming the extra the value came from.
                        if (clickTypeKey.equals("clickType"))
                            sendStats("clickType", clickTypeValue, statsType);
                        else
                            sendStats("actionType", clickTypeValue, statsType);
                    }
                }
                // Must run before handleTarget, because launchActivity uses activityToLaunch as a
                // class name and adds fragment as an extra.
                splitFragmentFromActivity();
                handleTarget();
            } else {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, " RECEIVED INTENT WAS NULL !! ", 0);
                finishClickHandling();
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error63 = " + e, 0);
        }
    }

    /**
     * The clickType parameter receives the key name ("clickType" or "actionType") and actionType
     * receives its value. The seven-argument PushStatsSender also gets statsUrl when one was
     * supplied.
     */
    public void sendStats(final String clickType, final String actionType, final String statsType) {
        try {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Sending Stats On Server", 0);
            if (statsUrl != null && !statsUrl.isEmpty()) {
                new PushStatsSender(context, notificationId, sessionId, statsType, clickType, actionType, statsUrl).send();
            } else {
                new PushStatsSender(context, notificationId, sessionId, statsType, clickType, actionType).send();
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error45 = " + e, 0);
        }
    }

    /**
     * Splits at the first comma only: "a.b.Main,Home" becomes activityToLaunch "a.b.Main" and
     * fragment "Home", and "A,B,C" gives "A" and "B,C". Without a comma both stay unchanged.
     */
    public final void splitFragmentFromActivity() {
        try {
            if (activityToLaunch != null && activityToLaunch.contains(",")) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Separate Fragment And Activity", 1);
                int indexOfChar = activityToLaunch.indexOf(",");
                int lastIndex = activityToLaunch.length();
                fragment = activityToLaunch.substring(indexOfChar + 1, lastIndex);
                activityToLaunch = activityToLaunch.substring(0, indexOfChar);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error46 = " + e, 0);
        }
    }

    /**
     * Adds one typed extra under k (or "" when k is missing): d "1" as int, "2" as string, "3" as
     * boolean. Other d values add no value but still set parameterIndex. A non-numeric v with d
     * "1" throws before parameterIndex is written, is logged as Error43, and the intent is
     * returned as it was.
     */
    public final Intent putActionParam(JSONObject actionJSONObject, Intent launchIntent) {

        try {
            String key = "";
            if (actionJSONObject.has("k")) key = actionJSONObject.getString("k");

            String type = "";
            if (actionJSONObject.has("d")) type = actionJSONObject.getString("d");

            String parameterIndex = "";
            if (actionJSONObject.has("ap")) {
                parameterIndex = actionJSONObject.getString("ap");
            }
            switch (type) {
                case "1":
                    launchIntent.putExtra(key, Integer.parseInt(actionJSONObject.getString("v")));
                    break;
                case "2":
                    launchIntent.putExtra(key, actionJSONObject.getString("v"));
                    break;
                case "3":
                    launchIntent.putExtra(key, Boolean.parseBoolean(actionJSONObject.getString("v")));
                    break;
            }
            if (!parameterIndex.equals(""))
                launchIntent.putExtra("parameterIndex", parameterIndex);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error43 = " + e, 0);
        }
        return launchIntent;
    }

    /**
     * The chooser title is "Share via". finish only adds task flags, and finishClickHandling runs
     * after any successful start.
     */
    public void shareText(String text, boolean finish) {
        try {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Share Text", 1);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            if (finish) {
                context.startActivity(Intent.createChooser(sendIntent, "Share via").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else {
                context.startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
            finishClickHandling();
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error59 = " + e, 0);
        }
    }

    /**
     * Runs only for push clicks and only when ratingApi is non-empty. The rating is appended as
     * digits, so a prefix P with rating 4 becomes "P4", and rating is 0 when the extra is missing.
     * With askReview "0" RatingTask sends the request in the background; otherwise the URL is
     * opened for the user.
     */
    public final void submitRating() {
        try {
            if (ratingApi != null && !ratingApi.isEmpty()) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Submit Rating", 1);
                ratingApi = ratingApi.concat(String.valueOf(rating));
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "ratingApi = " + ratingApi, 2);
                if (askReview != null && askReview.equals("0"))
                    new RatingTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, ratingApi);
                else {
                    openUrl(ratingApi);
                }
                // This can be the second finishClickHandling for the same click, after the one
                // posted by the target action.
                finishClickHandling();
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error60 = " + e, 0);
        }
    }

    /**
     * Does nothing unless PushManager.inAppCallback is set. It sends
     * {"status":"success","eventName":"Push_Clicked"}, plus attributes from buildActionParams when
     * actionArray has entries; a parse error there leaves attributes null.
     */
    public final void notifyPushClicked() {
        try {
            if (PushManager.inAppCallback != null) {
                JSONObject response = new JSONObject();
                response.put("status", "success");
                response.put("eventName", "Push_Clicked");
                if (actionArray != null && actionArray.length() > 0) {
                    JSONObject params = buildActionParams();
                    response.put("attributes", params);
                }
                PushManager.inAppCallback.onResponse(response);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error63 = " + e, 0);
        }
    }

    /**
     * Runs SettingsTask on AsyncTask's serial executor, so it waits behind any other serial task
     * such as RatingTask. It relies on context, which onCreate sets before calling this.
     */
    public final void runClickTask(String clickId) {
        new SettingsTask(context, clickId).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
