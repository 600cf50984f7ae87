/*
 * Acts as the public push and engagement API: one lazily created instance keeps the context from
 * the latest getInstance call in a weak reference and, strongly, in appContext. Its calls hand
 * work to helpers for preferences, event and settings clients, permission prompts, notification
 * channels and WorkManager. Static callbacks and lists are shared with the rest of the program;
 * several of them stay null until initializeSdk gets past authentication. initializeSdk does the
 * one-time setup (mode, cleanup, shared lists, settings, push token, delayed update check) and
 * then, after a two-second delay, starts the update check. getInstance must run before any
 * instance call, because every instance call reads contextRef. User and event calls either send
 * right away when analyticsActive is true, or pass EventApiClient.send a JSON object tagged with
 * an apiType.
 */
package app.notify.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.welmetix.welmetix.CheckUpdateService;
import com.welmetix.welmetix.center.NVCenterStyleConfig;
import com.welmetix.welmetix.center.NotificationsListActivity;
import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.interfaces.OnCenterDataListener;
import com.welmetix.welmetix.interfaces.OnPushRuntimePermission;
import com.welmetix.welmetix.permission.NVPopupDesign;
import com.welmetix.welmetix.push.NVPushWorkManager;

import app.ad.InAppManager;
import app.ad.NotificationEntry;
import app.ads.AdvertisingIdCollector;
import app.ads.UtmParser;
import app.autostart.AutoStartManager;
import app.autostart.NotificationChannelManager;
import app.callbacks.CountListener;
import app.callbacks.InAppCallback;
import app.callbacks.NotificationCenterCallback;
import app.device.AppIconLoader;
import app.device.InstallReferrer;
import app.device.NvUtils;
import app.events.Analytics;
import app.events.EventApiClient;
import app.events.SettingsApiClient;
import app.geofence.GeofenceGetConfig;
import app.geofence.GeofenceHandler;
import app.log.VisitorLogger;
import app.network.DeviceUtils;
import app.network.LocalDataManager;
import app.network.NetworkUtils;
import app.network.VisitorCookieStore;
import app.notifications.CenterTabManager;
import app.notifications.NotificationCenterManager;
import app.notifications.NotificationListHandler;
import app.notifications.NotificationListLoader;
import app.permission.PushPermissionController;
import app.prefs.PlainPrefs;
import app.push.ClickIdFetcher;
import app.push.FcmTokenRegistrar;
import app.push.PushSubscribeTask;
import app.push.ScheduledPushSender;
import app.push.SettingsTask;
import app.push.UserDataSync;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK entry point that implements the public API calls.
 */
public class PushManager extends GeofenceManager {

     /**
      * Set only by setInAppListener; it is static, so it stays set across later getInstance calls.
      */
     public static InAppCallback inAppCallback;
     /**
      * Replaced on every getInstance call; instance methods call get() on it directly, so a live
      * context must have been passed in first.
      */
     public WeakReference<Context> contextRef;
     /**
      * Strong reference to the context from the latest getInstance call; getContext,
      * getClickPayload and the fallback in checkAutoStart read it.
      */
     public static Context appContext;
     public final String logTag = "NV-AC";
     public static NotificationCenterCallback centerCallback;
     public static CountListener unreadCountCallback;
     /**
      * Raw list whose elements are cast to View by hideNotificationViews; it is created in
      * initializeSdk only after authentication succeeds, so it is null before that.
      */
     public static ArrayList notificationViews;
     /**
      * Assigned by both requestPushPermission and requestPermissionFromUser, so only the most
      * recent listener is kept.
      */
     public static OnPushRuntimePermission permissionListener;
     /**
      * Replaced with an empty array each time initializeSdk gets past authentication.
      */
     public static JSONArray pendingEvents;
     public static JSONArray pendingPayloads;
     /**
      * Filled by NotificationListLoader during initializeSdk and passed to the unread-count and
      * center-count calls below, which receive null if setup never reached that point.
      */
     public static ArrayList<NotificationsListDetails> notificationIds;
     /**
      * Bound to the main looper when the class loads, so any Runnable posted to it runs on the UI
      * thread.
      */
     public static Handler mainHandler = new Handler(Looper.getMainLooper());
     public static String lastError =null;
     /**
      * Boxed flag that picks the direct-send or apiType-JSON path in registerUser and trackEvent.
      */
     public static Boolean analyticsActive = false;
     /**
      * Returned by getUserId; registerUser does not update it.
      */
     public static String currentUserId = null;

     /**
      * Set to true when the notification center is opened with calType 1.
      */
     public static boolean centerDismissed = false;

     /**
      * Holds the inverse of the last state passed to setPushStopped.
      */
     public static boolean pushReceiving = true;
     /**
      * Created on the first getInstance call and reused by every later one.
      */
     public static PushManager instance = null;
     /**
      * Static, so it lasts for the whole process: initializeApi uses SettingsTask only while this
      * is true, and afterwards sends a settings re-trigger instead.
      */
     public static boolean firstInit = true;
     public static boolean pendingReset = false;
     /**
      * Stored by fetchCenterData; the last caller replaces any earlier listener.
      */
     public static OnCenterDataListener centerDataListener;

    /**
     * Precondition: the context last given to getInstance must be an Activity, or this cast throws
     * ClassCastException.
     */
    public static Activity getActivity() {
        return (Activity) getContext();
    }

    public static Context getContext() {
        return appContext;
    }

    public PushManager() {
    }

    /**
     * Even when the instance is reused, both context references are overwritten, so every later
     * call from any component uses the most recent caller's context.
     */
    public static PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
        }
        instance.contextRef = new WeakReference<Context>(context);

        appContext = context;
        return instance;
    }

    // Intentionally does nothing.
    public static void handleJsonArray(JSONArray array) {
    }

    /**
     * Opening animation is turned off only when the config value equals "no", ignoring case
     * (default "yes"); calType is sent as the "dismiss" extra, and any exception is logged rather
     * than thrown.
     */
    @Override
    public void openNotificationCenter(int calType) {
        try {
            Intent intent = new Intent(contextRef.get(), NotificationsListActivity.class);
            if (new AppIconLoader(contextRef.get()).getConfigValue("nvNotificationCenterOpenAnimation","yes").equalsIgnoreCase("no")) {
               intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            // NEW_TASK lets a context that is not an Activity start the activity; CLEAR_TOP with
            // SINGLE_TOP brings an existing list activity to the front instead of stacking a
            // second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("dismiss", calType);
            contextRef.get().startActivity(intent);
            if (calType == 1) {
                centerDismissed = true;
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
        }
    }

    /**
     * Same launch as openNotificationCenter, plus the style config under "nv_center_tab_configs",
     * the key fetchUnreadCount also uses.
     */
    @Override
    public void openNotificationCenterWithConfig(int calType, NVCenterStyleConfig centerStyleConfig) {
        try {
            Intent intent = new Intent(contextRef.get(), NotificationsListActivity.class);
            if (new AppIconLoader(contextRef.get()).getConfigValue("nvNotificationCenterOpenAnimation","yes").equalsIgnoreCase("no")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("dismiss", calType);
            // The extra is added only when a config is given; because putExtra accepts this type,
            // NVCenterStyleConfig must be Parcelable or Serializable.
            if (centerStyleConfig != null) {
                intent.putExtra("nv_center_tab_configs", centerStyleConfig);
            }
            contextRef.get().startActivity(intent);
            if (calType == 1) {
                centerDismissed = true;
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error7 = " + e, 0);
        }
    }

    @Override
    public void hideNotificationViews() {
        // Clears every pending callback and message on the shared main handler, including those
        // posted by other code, before queuing the hide.
        mainHandler.removeCallbacksAndMessages(null);
        // Nothing is posted when the list is null (setup not finished) or empty.
        if (notificationViews != null) {
            if (notificationViews.size() > 0) {
                // View visibility must be changed on the main thread, so hiding is posted to it,
                // whatever context the instance was last given.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is read when the Runnable runs, so views added after posting
                        // are hidden too; every element must be a View or the cast throws.
                        for (int iterator = 0; iterator < notificationViews.size(); iterator++) {
                            ((View) notificationViews.get(iterator)).setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    // IMP_NOTE: Request Push Permission
    @Override
    public void requestPushPermission(NVPopupDesign popupDesign, OnPushRuntimePermission onPushRuntimePermission) {
        // The listener is stored before branching; all three branches then go through
        // PushPermissionController.
        permissionListener = onPushRuntimePermission;
        PlainPrefs plainPrefs = new PlainPrefs(contextRef.get());
        // Once "nv_isPushPermissionPopupShown" is true, any later call only reports success
        // without prompting; the API-33-below branch, requestPushPermissionIfNeeded and
        // onPermissionResult all set it.
        if (!plainPrefs.getPrefs().getBoolean("nv_isPushPermissionPopupShown", false)) {
            // Runtime notification permission exists only from API 33 (TIRAMISU), so only there is
            // the popup evaluated; on older versions the flag is set and success is reported at
            // once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                new PushPermissionController(contextRef.get(), popupDesign).evaluatePopup();
            } else {
                plainPrefs.putBoolean("nv_isPushPermissionPopupShown", true);
                new PushPermissionController().notifyStatus("success", "Push Notification Settings is enabled by default from OS below Android 12.");
            }
        } else {
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Push Notification is Active from Device !!!", 0);
            new PushPermissionController().notifyStatus("success", "Push Notification Settings is ON.");
        }
    }

    @Override
    public void setUserId(String userID, JSONObject params) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Set UserID, values:\nID = " + userID + "\nAttributes = " + params, 1);
        registerUser(userID, params);
    }

    /**
     * Values in attributes override the userID argument, and email and mobile come only from
     * attributes: for example userID "a" with {"userID":"b"} registers "b". At least one of the
     * three must be non-empty before anything is sent.
     */
    public final void registerUser(String userID, JSONObject attributes) {
        String email = null;
        String mobile = null;
        // If a read fails, the error is logged and values read before the failure are kept, so an
        // earlier userID override still applies.
        try {
            if (attributes != null && attributes.length() > 0) {
                if (attributes.has("userID")) {
                    userID = attributes.getString("userID");
                }
                if (attributes.has("email")) {
                    email = attributes.getString("email");
                }
                if (attributes.has("mobile")) {
                    mobile = attributes.getString("mobile");
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error9 = " + e, 1);
        }
        // For example, a null userID with {"email":"x@y"} passes, while an empty userID with null
        // attributes only logs the error.
        if ((userID != null && !userID.isEmpty()) || (email != null && !email.isEmpty()) || (mobile != null && !mobile.isEmpty())) {
            if (analyticsActive) {
                // String.valueOf turns null attributes into the text "null" for UserDataSync.
                new UserDataSync(contextRef.get(), userID, String.valueOf(attributes)).loadDeviceData();
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found Analytics/Events Status is InActive...", 1);
                EventApiClient eventApiClient = new EventApiClient(contextRef.get());
                try {
                    JSONObject json = new JSONObject();
                    // With org.json, put with a null value removes the key, so a null userID or
                    // null attributes leaves that field out of the request.
                    json.put("userID", userID);
                    json.put("params", attributes);
                    json.put("apiType", "nv_user");
                    eventApiClient.send(json);
                } catch (JSONException e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 1);
                }
            }
        } else {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Please check, UserID or UserEmail or UserMobile is required.", 1);
        }
    }

    @Override
    public void initializeSdk() {
        SdkInitializer.prepare();
        BackgroundTimeRecorder.register(contextRef.get());
        try {
            PlainPrefs plainPrefs = new PlainPrefs(contextRef.get());
            NvUtils utils = new NvUtils(contextRef.get());
            // Runs on every call, whether or not the "FirstCall" path is taken.
            utils.resetUserPreferences(plainPrefs);
            boolean showFirstCall = plainPrefs.getPrefs().getBoolean("FirstCall", true);
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "First Call NV " + showFirstCall, 1);
            if (showFirstCall) {
                // The flag is cleared before the rest of setup, so a later exception or failed
                // authentication does not cause a retry until markFirstCall sets it back to true.
                plainPrefs.putBoolean("FirstCall", false);
                plainPrefs.putBoolean("ClickIdCheck", false);
                ApplicationInfo applicationInfo = contextRef.get().getApplicationInfo();
                // Masks the manifest's debuggable bit; any nonzero result stores mode "debug",
                // otherwise "live".
                int isDebuggable = ApplicationInfo.FLAG_DEBUGGABLE & applicationInfo.flags;
                if (isDebuggable != 0) {
                    plainPrefs.putString("mode", "debug");
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Mode--> NV debug", 0);
                } else {
                    plainPrefs.putString("mode", "live");
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Mode--> NV live", 1);
                }

                VisitorCookieStore dbManager = new VisitorCookieStore(contextRef.get());
                dbManager.expireStaleData();

                resetNotificationListFlags();

                utils.clearAnalyticsId(plainPrefs);
                utils.clearSource();
                utils.resetBadgeCount();

                // If authentication fails, nothing below runs: the shared lists keep their earlier
                // values (null on a first run), and no settings, token or update work starts.
                boolean isValid = utils.authenticate();
                if (isValid) {
                    // The lists are replaced, so running setup again after markFirstCall drops
                    // views, payloads and IDs gathered before.
                    notificationViews = new ArrayList();
                    pendingPayloads = new JSONArray();
                    pendingEvents = new JSONArray();
                    notificationIds = new ArrayList();

                    NotificationListLoader notificationListLoader = new NotificationListLoader(contextRef.get());
                    notificationListLoader.load(notificationIds);

                    // Counts completed setups rather than every launch: it goes up only on this
                    // authenticated "FirstCall" path, for example 3 becomes 4.
                    int oldLaunched = plainPrefs.getPrefs().getInt("app_launches", 0);
                    plainPrefs.putInt("app_launches", oldLaunched + 1);

                    // The advertising ID is requested only while "G_A_ID" has no stored value.
                    String gaID = plainPrefs.getPrefs().getString("G_A_ID", null);
                    if (gaID == null) {
                        requestAdvertisingId();
                    }

                    // Play's install referrer answers long before the install event goes out
                    // (after the update check, at least two seconds on).
                    InstallReferrer installReferrer = new InstallReferrer(contextRef.get());
                    if (installReferrer.isFirstLaunch()) {
                        installReferrer.fetchReferrerData();
                    }

                    // A device ID is registered only when "ANDROID_ID" has not been stored yet;
                    // otherwise the stored value is just logged.
                    String deviceIdNV = plainPrefs.getPrefs().getString("ANDROID_ID", null);
                    if (deviceIdNV == null) {
                        DeviceUtils.registerDeviceId(contextRef.get());
                    } else {
                        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "DeviceID = " + deviceIdNV, 1);
                    }
                    // Order: initializeApi clears files and requests settings, then the stored
                    // install source is moved to "nv_source", then ClickIdFetcher starts.
                    initializeApi();
                    moveInstallSource();
                    flushPendingRequests();

                    // Settings are requested here through SettingsApiClient as well, separately
                    // from the request initializeApi sends.
                    new SettingsApiClient(contextRef.get()).requestSettings();

                    requestPushPermissionIfNeeded();

                    // Thread to check for update
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                for (int iterator = 0; iterator < 2; iterator++) {
                                    Thread.sleep(1000);
                                }
                                startCheckUpdateService();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            VisitorLogger.logWithData(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0, new JSONObject());
        }
    }

    /**
     * Uses whatever context contextRef holds when called; on Android 8.0 and later, startService
     * from the background can throw IllegalStateException, which the delayed thread in
     * initializeSdk catches and prints.
     */
    public final void startCheckUpdateService() {
        Intent intent = new Intent(contextRef.get(), CheckUpdateService.class);
        contextRef.get().startService(intent);
    }

    /**
     * Sets launchCount to 0 on every stored entry and writes the list back under the same key. A
     * missing list leaves storage as it is, and errors are only logged.
     */
    public final void resetNotificationListFlags() {
        try {
            LocalDataManager lsManager = new LocalDataManager(contextRef.get());
            ArrayList<NotificationEntry> lists = lsManager.loadList("NotificationLists");
            if (lists != null) {
                for (int itr = 0; itr < lists.size(); itr++) {
                    NotificationEntry lsEntity = lists.get(itr);
                    lsEntity.launchCount = 0;
                    lsManager.saveList(lists, "NotificationLists");
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
    }

    /**
     * Called from initializeSdk only when no "G_A_ID" is stored.
     */
    public final void requestAdvertisingId() {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "InGaid!!!!!!", 1);
        new AdvertisingIdCollector(contextRef.get()).fetchAdvertisingId();
    }

    /**
     * Uses its own "isFirstLaunch" key, separate from "FirstCall"; the flag is cleared before
     * sending, so the first-launch report is attempted only once, even if that send fails.
     */
    public void checkFirstLaunch() {
        PlainPrefs pref = new PlainPrefs(contextRef.get());
        boolean isFirstLaunch = pref.getPrefs().getBoolean("isFirstLaunch", true);
        if (isFirstLaunch) {
            pref.putBoolean("isFirstLaunch", false);
            SettingsApiClient settingsApiClient = new SettingsApiClient(contextRef.get());
            settingsApiClient.sendFirstLaunch();
        }
    }

   /**
    * Fetches a token only when the OS reports notifications enabled and no registration ID is
    * stored. For example, enabled with an empty stored ID triggers a fetch, while disabled does
    * nothing. Marking the popup as shown makes later requestPushPermission calls just report
    * success.
    */
   public final void requestPushPermissionIfNeeded() {
        PlainPrefs plainPrefs = new PlainPrefs(contextRef.get());
        boolean canWork = NotificationManagerCompat.from(contextRef.get()).areNotificationsEnabled();
        String registrationId = plainPrefs.getPrefs().getString("GCM_Registration_ID", null);
        if (canWork && (registrationId == null || registrationId.isEmpty())) {
            plainPrefs.putBoolean("nv_isPushPermissionPopupShown", true);
            requestSenderId();
        }
    }

    /**
     * Token fetch with Boolean.FALSE, the same call onPermissionResult makes.
     */
    public final void requestSenderId() {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "GetSenderID NV", 1);
        FcmTokenRegistrar fcmTokenRegistrar = new FcmTokenRegistrar(contextRef.get());
        fcmTokenRegistrar.fetchToken(Boolean.FALSE);
    }

    /**
     * Copies the stored install source into "nv_source" and deletes the old key, so each stored
     * value moves only once; with no stored value nothing changes.
     */
    public final void moveInstallSource() {
        PlainPrefs pref = new PlainPrefs(contextRef.get());
        String inSource = pref.getPrefs().getString("nv_install_source", null);
        if (inSource != null) {
            pref.putString("nv_source", inSource);
            pref.removeKey("nv_install_source");
        }
    }

    /**
     * Only starts a ClickIdFetcher.
     */
    public final void flushPendingRequests() {
        new ClickIdFetcher(contextRef.get()).startFetch();
    }

    /**
     * Deletes the geofence and notifications files on every call. The first call in the process
     * runs SettingsTask; later ones, such as from handleDeepLink, send an apiType "settings"
     * request with nvIsTriggerSettingsApiAgain.
     */
    public void initializeApi() {
        VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE, logTag, "InitializeAPI!!!!", 2);
        NvUtils nvUtils = new NvUtils(contextRef.get());
        nvUtils.deleteGeofenceFile();
        nvUtils.deleteNotificationsFile();
        if (!firstInit) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("apiType", "settings");
                jsonObject.put("nvIsTriggerSettingsApiAgain", true);
                EventApiClient eventApiClient = new EventApiClient(contextRef.get());
                eventApiClient.send(jsonObject);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
            }
        } else {
            SettingsTask settingsTask = new SettingsTask(contextRef.get());
            // SERIAL_EXECUTOR runs tasks one at a time, in order, with other AsyncTasks on that
            // executor.
            settingsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            // Cleared only after the task is queued, so if executeOnExecutor throws, the next call
            // tries SettingsTask again.
            firstInit = false;
        }
    }

    @Override
    public void onPermissionResult(boolean shouldShow) {
        if (shouldShow) {
            try {
                PlainPrefs prefs = new PlainPrefs(contextRef.get());
                prefs.putBoolean("nv_isPushPermissionPopupShown", true);
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Push Notification Permission is enabled!!!", 0);
                FcmTokenRegistrar fcmTokenRegistrar = new FcmTokenRegistrar(contextRef.get());
                fcmTokenRegistrar.fetchToken(Boolean.FALSE);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Push Notification Permission failed to enable!!!", 0);
            }
        }
    }

    @Override
    public void setTags(Set<NotificationChannelManager.ChannelConfig> channelConfigs) {
        NotificationChannelManager notificationChannelManager = new NotificationChannelManager(contextRef.get());
        notificationChannelManager.createChannels(channelConfigs);
    }

    @Override
    public void setAttribute(String groupId, CharSequence groupName) {
        NotificationChannelManager notificationChannelManager = new NotificationChannelManager(contextRef.get());
        notificationChannelManager.createChannelGroup(groupId, groupName);
    }

    @Override
    public void removeAttribute(String channelId) {
        NotificationChannelManager notificationChannelManager = new NotificationChannelManager(contextRef.get());
        notificationChannelManager.deleteChannel(channelId);
    }

    @Override
    public void removeTag(String groupId) {
        NotificationChannelManager notificationChannelManager = new NotificationChannelManager(contextRef.get());
        notificationChannelManager.deleteChannelGroup(groupId);
    }

    @Override
    public void trackEvent(String eventName, JSONObject attributes, String ltv, String scopeAttr) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "event name " + eventName + ", ltv " + ltv, 1);
        Analytics analytics = new Analytics();
        if (eventName == null || eventName.isEmpty()) {
            VisitorLogger.log(
                    VisitorLogger.LogLevel.ERROR, logTag, "Please check for EventName, it shouldn't be NULL/Empty.", 1);
            analytics.record(
                    eventName,
                    "fail",
                    "Please check for EventName, it shouldn't be NULL or Empty.",
                    1.0,
                    attributes,
                    "event");
        } else {
            EventApiClient eventApiClient = new EventApiClient(contextRef.get());
            if (analyticsActive) {
                if (!"install".equals(eventName) && !"update".equals(eventName)) {
                    eventApiClient.sendEvent(eventName, attributes, ltv, scopeAttr);
                } else {
                    eventApiClient.sendInstallEvent(eventName, attributes, scopeAttr);
                }
            } else {
                try {
                    JSONObject json = new JSONObject();
                    json.put("eventName", eventName);
                    json.put("apiType", "nv_event");
                    // For "install" and "update", the request carries only eventName and apiType.
                    if (!eventName.equals("install") && !eventName.equals("update")) {
                        json.put("attributes", attributes);
                        json.put("ltv", ltv);
                        json.put("scope", scopeAttr);
                    }
                    eventApiClient.send(json);
                } catch (Exception e) {
                    VisitorLogger.log(
                            VisitorLogger.LogLevel.ERROR, logTag, "Failed to record events, for future hit.", 0);
                }
                // Checked after the send: offline records code 16.1, otherwise 6.2, whether or not
                // send succeeded.
                if (!NetworkUtils.isNetworkConnected(contextRef.get())) {
                    analytics.record(
                            eventName,
                            "fail",
                            "No internet found.",
                            16.1,
                            attributes,
                            "event"); // no internet available error code
                } else {
                    analytics.record(
                            eventName,
                            "fail",
                            "Analytics/Events Status is InActive from NV-Panel.",
                            6.2,
                            attributes,
                            "event");
                }
            }
        }
    }

    @Override
    public void fetchGeofences() {
        VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE, logTag, "Fetching Geofence Data !!", 1);
        GeofenceHandler geofenceHandler = new GeofenceHandler(contextRef.get());
        boolean fetchGeofence = geofenceHandler.registerGeofence();
        if (fetchGeofence) {
            new GeofenceGetConfig(contextRef.get(), new PlainPrefs(contextRef.get()).getPrefs());
        }
    }

    @Override
    public void markFirstCall() {
        try {
            new PlainPrefs(contextRef.get()).putBoolean("FirstCall", true);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }

    @Override
    public JSONObject getClickPayload() {
        JSONObject payload = null;
        try {
            PlainPrefs p = new PlainPrefs(appContext);
            if (p.getPrefs().getBoolean("click_Signal", false)) {
                String raw = p.getPrefs().getString("click_Data", null);
                if (raw != null)
                    payload = new JSONObject(raw);
                p.putBoolean("click_Signal", false);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error14 = " + e, 0);
        }
        return payload;
    }

    @Override
    public void setInAppListener(InAppCallback callback) {
        inAppCallback = callback;
    }

    /**
     * True when the incoming intent carries an SDK push payload (nv_source == "1").
     */
    @Override
    public Boolean isNvPayload(Intent intent) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Checking for Payload...", 2);
        boolean isNvPayload = false;
        try {
            BaseBundle extras = intent.getExtras();
            if (extras != null) {
                if (intent.hasExtra("nv_source")) {
                    String source = extras.getString("nv_source");
                    if (source != null && source.equals("1"))
                        isNvPayload = true;
                }
            }
        } catch (Exception e) {
            VisitorLogger.logWithData(
                    VisitorLogger.LogLevel.ERROR, logTag, "Error12 = " + e, 1, new JSONObject());
        }
        return isNvPayload;
    }

    /** Checks the auto-start permission, using the stored context when none is given. */
    @Override
    public void checkAutoStart(Context context) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Checking for AutoStart Permission...", 0);
        try {
            if (context != null) {
                AutoStartManager.init(context).configureForDevice();
            } else {
                AutoStartManager.init(appContext).configureForDevice();
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error13 = " + e, 0);
        }
    }

    /**
     * Passes the push extras as JSON to NVPushWorkManager through a work request.
     */
    @Override
    public void handlePushPayload(Intent intent) {
        try {
            BaseBundle bundle = intent.getExtras();
            JSONObject json = new JSONObject();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                }
                Data workData = new Data.Builder().putString("nv_fcm_payload", json.toString()).build();
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NVPushWorkManager.class)
                        .setInputData(workData)
                        .build();

                WorkManager.getInstance(contextRef.get()).enqueue(workRequest);
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.WARN, logTag, "NULL fcm bundle !!", 1);
            }
        } catch (Throwable e) {
            VisitorLogger.logWithData(
                    VisitorLogger.LogLevel.ERROR, logTag, "Error11 = " + e, 1, new JSONObject());
        }
    }

    @Override
    public void requestPermissionFromUser(OnPushRuntimePermission onPushRuntimePermission) {
        permissionListener = onPushRuntimePermission;
        try {
            PushPermissionController pushPermissionController = new PushPermissionController(contextRef.get());
            pushPermissionController.showNativePrompt();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Push Notification Permission failed to enable!!!", 0);
        }
    }

    @Override
    public void handleDeepLink(Uri data) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Deep Link, values,\n URL = " + data, 1);
        if (data != null) {
            String linkSourceId = data.getQueryParameter("nv_anal_id");
            if (!TextUtils.isEmpty(linkSourceId)) {
                PlainPrefs linkSrcData = new PlainPrefs(contextRef.get());
                linkSrcData.putString("install_nv_anal_id", linkSourceId);
            }
            try {
                UtmParser utmParser = new UtmParser();
                JSONObject nvSource = utmParser.buildUtmJson(utmParser.parseQuery(data.getEncodedQuery()));
                if (nvSource != null && nvSource.length() > 0) {
                    initializeApi();
                }
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
            }
        }
    }

    /**
     * Sends the push stop state for this device, with the given subscription IDs joined by commas.
     */
    @Override
    public void setPushStopped(JSONArray subsInfo, boolean state) {
       // Set before the try, so the local flag changes even if the request below fails.
       pushReceiving = !state;
        try {
            String subsExcludedIDs ="";
            // For example, ["a","b"] becomes "a,b"; a null or empty array leaves "".
            if (subsInfo != null && subsInfo.length() > 0) {
                ArrayList<String> subsList =new ArrayList<>();
                for (int itr = 0; itr < subsInfo.length(); itr++) {
                    subsList.add(subsInfo.getString(itr));
                }
                if (subsList.size() >0) {
                    subsExcludedIDs =TextUtils.join(",",subsList);
                }
            }

            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Stop receiving Push Notification, set to " + state, 0);

            PlainPrefs plainPrefs = new PlainPrefs(contextRef.get());
            // Defaults to "" so the task receives an empty string, not null, when no token is
            // stored.
            String registrationId = plainPrefs.getPrefs().getString("GCM_Registration_ID","");

            // true is sent as 1 and false as 0; THREAD_POOL_EXECUTOR can run this alongside other
            // tasks, unlike the serial SettingsTask.
            PushSubscribeTask pushSubscribeTask =new PushSubscribeTask(contextRef.get(), registrationId,subsExcludedIDs, (state) ? 1 : 0);
            pushSubscribeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error15 = " + e, 0);
        }
    }

    @Override
    public void scheduleNotification(
            String nid, String tag, String time, String title, String message, String url, String icon) {
        VisitorLogger.log(
                VisitorLogger.LogLevel.INFO,
                logTag,
                "Schedule Notification with Values,\n Nid = "
                        + nid
                        + "\nTag = "
                        + tag
                        + "\nTime = "
                        + time
                        + "\nTitle = "
                        + title
                        + "\nMessage = "
                        + message
                        + "\nUrl = "
                        + url
                        + "\nIcon = "
                        + icon,
                2);
        PlainPrefs pref = new PlainPrefs(contextRef.get());
        ScheduledPushSender sender = new ScheduledPushSender(
                contextRef.get(),
                pref.getPrefs(),
                title,
                message,
                tag,
                url,
                time,
                icon, nid);
        sender.send();
    }

    @Override
    public void showInApp(JSONObject json, JSONObject customData, String pageName) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "InShow!!!!!!", 1);
        if (NetworkUtils.isNetworkConnected(contextRef.get())) {
            PlainPrefs pref = new PlainPrefs(contextRef.get());
            InAppManager manager = new InAppManager(contextRef.get(), pref.getPrefs(), json, customData, pageName);
            manager.fetchInBackground();
        } else {
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "*****DEVICE IS OFFLINE*****", 0);
        }
    }

    @Override
    public JSONObject getSubscription() {
        JSONObject info = null;
        try {
            PlainPrefs prefs = new PlainPrefs(contextRef.get());
            String registrationId = prefs.getPrefs().getString("GCM_Registration_ID", null);
            if (registrationId != null && !registrationId.isEmpty()) {
                info = new JSONObject();
                info.put("subscriptionId", registrationId);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error16 = " + e, 0);
        }
        return info;
    }

    @Override
    public String getUserId() {
        return currentUserId;
    }

    @Override
    public void requestUnreadCount(CountListener callBack) {
        VisitorLogger.log(
                VisitorLogger.LogLevel.INFO, logTag, "Fetch Unread Count for Push Notification.", 1);
        unreadCountCallback = callBack;
        NotificationCenterManager notificationCenterManager = new NotificationCenterManager(contextRef.get());
        notificationCenterManager.updateUnreadCount(notificationIds);
    }

    @Override
    public void fetchCenterData(OnCenterDataListener callBack) {
       centerDataListener = callBack;
       NotificationListHandler notificationListHandler = new NotificationListHandler(contextRef.get(), null);
       notificationListHandler.process();
    }
    @Override
    public void fetchUnreadCount(NotificationCenterCallback callBack, NVCenterStyleConfig styleConfig) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Fetch Unread Count for Push Notification.", 1);
        centerCallback = callBack;
        if (styleConfig != null) {
            // CenterTabManager reads the config from an intent extra, so it is wrapped in a bare
            // Intent under the same key the center activity uses.
            Intent nvStyleIntent = new Intent();
            nvStyleIntent.putExtra("nv_center_tab_configs", styleConfig);
            CenterTabManager tabHandler = new CenterTabManager(nvStyleIntent);
            try {
                JSONObject tabSummary = tabHandler.getTabConfigSummary();
                if (tabSummary != null && tabSummary.length() > 0) {
                    if (tabSummary.has("isDataFound")) {
                        if (tabSummary.getBoolean("isDataFound")) {
                            if (tabHandler.sortNotificationsIntoTabs(notificationIds)) {
                                tabHandler.assignFilterLists(notificationIds);
                                ArrayList arrTabList = tabHandler.buildTabsPayload();
                                // Only indexes 1 to 3 of the payload are read; a shorter list
                                // throws, and the catch then sends the fallback counts.
                                ArrayList<NotificationEntry> staticListOne = (ArrayList<NotificationEntry>) arrTabList.get(1);
                                ArrayList<NotificationEntry> staticListTwo = (ArrayList<NotificationEntry>) arrTabList.get(2);
                                ArrayList<NotificationEntry> customListOne = (ArrayList<NotificationEntry>) arrTabList.get(3);
                                NotificationCenterManager notificationCenterManager = new NotificationCenterManager(contextRef.get());
                                notificationCenterManager.notifyCenterCounts(notificationIds, staticListOne, staticListTwo, customListOne, nvStyleIntent);
                            } else {
                                NotificationCenterManager notificationCenterManager = new NotificationCenterManager(contextRef.get());
                                notificationCenterManager.notifyCenterCounts(notificationIds, null, null, null, null);
                            }
                        } else {
                            NotificationCenterManager notificationCenterManager = new NotificationCenterManager(contextRef.get());
                            notificationCenterManager.notifyCenterCounts(notificationIds, null, null, null, null);
                        }
                    } else {
                        NotificationCenterManager notificationCenterManager = new NotificationCenterManager(contextRef.get());
                        notificationCenterManager.notifyCenterCounts(notificationIds, null, null, null, null);
                    }
                } else {
                    NotificationCenterManager notificationCenterManager = new NotificationCenterManager(contextRef.get());
                    notificationCenterManager.notifyCenterCounts(notificationIds, null, null, null, null);
                }
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Error3 = " + e, 0);
                new NotificationCenterManager(contextRef.get()).notifyCenterCounts(notificationIds, null, null, null, null);
            }
        } else {
            new NotificationCenterManager(contextRef.get()).notifyCenterCounts(notificationIds, null, null, null, null);
        }
    }
}
