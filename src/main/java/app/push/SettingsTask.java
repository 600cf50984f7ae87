/*
 * Fetches remote settings for this device over HTTPS in the background and applies each section of
 * the reply. onPreExecute gathers ids, time offset, location, cookie data and the package name
 * into fields on the main thread. doInBackground then calls fetchSettings, which builds the query
 * from those fields and parses the reply into a JSONObject. onPostExecute hands it to
 * handleResponse, which routes six top-level keys to their own handlers; these write files and
 * preferences or set static PushManager flags. The static senderId and the PushManager flags
 * outlive the task, so later code and later tasks see what one run stored.
 */
package app.push;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ads.UtmParser;
import app.device.DeviceInfo;
import app.device.NvUtils;
import app.events.EventApiClient;
import app.location.GeofenceChecker;
import app.log.LogSender;
import app.log.ServerLogSettings;
import app.log.VisitorLogger;
import app.network.ConfigReader;
import app.network.HttpFetcher;
import app.network.VisitorCookieStore;
import app.notify.api.GeofenceManager;
import app.notify.api.PushManager;
import app.prefs.PlainPrefs;
import app.prefs.SecurePrefs;

/**
 * Takes no input and no progress type; the JSONObject returned by doInBackground is what
 * onPostExecute receives, or null when the request was skipped or failed.
 */
public class SettingsTask extends AsyncTask<Void, Void, JSONObject> implements DeviceInfo {
    /**
     * gmOffset is minutes, computed in onPreExecute as UTC's raw offset minus the device zone's
     * raw offset, so it carries the opposite sign of the zone's usual offset.
     */
    public int appId, gmOffset;
    /**
     * Static, so the last sender id read by any instance stays visible to other code after this
     * task ends.
     */
    public static String senderId;
    /**
     * androidFlag starts at "0" and keeps that value when the push reply has no "android" key.
     * puClickId stays null with the single-argument constructor until onPreExecute fills it from
     * preferences.
     */
    public String encryptedAppId, deviceId, gaId, userId, clickId, androidFlag = "0", puClickId = null,
            cookieData,mode,mobileAppId;
    public final String logTag = "NV-SIAA";
    public PlainPrefs userPrefs;
    /**
     * Collects the request URL and the raw reply text for LogSender. It is created in
     * onPreExecute, so fetchSettings depends on onPreExecute having run first.
     */
    public JSONObject debugInfo;
    public VisitorCookieStore campaignStore;
    public Context context;
    /**
     * Boxed so null can mean no known location; fetchSettings then leaves out the lat and long
     * parameters.
     */
    public Double latitude, longitude;
    public NvUtils fileStore;

    /**
     * A click id passed here takes precedence over the stored one, which onPreExecute reads only
     * when this value is null or empty.
     */
    public SettingsTask(Context context, String puClickId) {
        this.context = context;
        this.puClickId=puClickId;
        this.fileStore = new NvUtils(context);
    }
    public SettingsTask(Context context) {
        this.context = context;
        this.fileStore = new NvUtils(context);
    }
    // Keeps only the first pending "settings" event and drops all other pending user events.
    public final void clearPendingUserEvents() {
        // A parse failure jumps to the catch before removeKey, so malformed stored data is left
        // exactly as it was.
        try {
            SecurePrefs securePrefs = new SecurePrefs(context);
            String settingsData = null;
            JSONArray newSet = null;
            if (securePrefs.getEncryptedPrefs().contains("nvPendingUserEventData")) {
                settingsData = securePrefs.getEncryptedPrefs().getString("nvPendingUserEventData", null);
                if (settingsData != null && !settingsData.isEmpty()) {
                    JSONArray events = new JSONArray(settingsData);
                    if (events.length() > 0) {
                        // Stops at the first match. For example, [track, settings A, settings B]
                        // is stored back as [settings A].
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject one = events.getJSONObject(i);
                            if (one.length() > 0) {
                                if (one.has("apiType")) {
                                    String type = one.getString("apiType");
                                    if (!type.isEmpty() && type.equals("settings")) {
                                        newSet=new JSONArray();
                                        newSet.put(one);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs whenever parsing succeeds. With no settings event found, newSet stays null and
            // the key is gone afterwards, not rewritten as an empty array.
            securePrefs.removeKey("nvPendingUserEventData");
            if(newSet!=null){
                securePrefs.putString("nvPendingUserEventData", String.valueOf(newSet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the settings request from fields set in onPreExecute, downloads the text and parses
     * it. It returns the parsed object, or null when the guard fails, the reply is empty, or any
     * step throws. The debug log is sent in every case, once per call.
     */
    public JSONObject fetchSettings(Void... v) {
        JSONObject response = null;
        try {
            // Needs a nonzero appId, a non-null encryptedAppId, and non-empty deviceId and mode.
            // If onPreExecute has not run, deviceId is null and the isEmpty call throws into the
            // outer catch, which yields null.
            if (appId != 0 && encryptedAppId != null && !deviceId.isEmpty()&&!mode.isEmpty()) {
                Uri.Builder builder = new Uri.Builder()
                        .scheme("https")
                        .authority("mobile.welmetix.com")
                        .path("mobile/api_v2/settings")
                        .appendQueryParameter("bid", String.valueOf(appId))
                        .appendQueryParameter("bid_e", encryptedAppId)
                        .appendQueryParameter("deviceID", deviceId)
                        .appendQueryParameter("device", "1")
                        .appendQueryParameter("ga_id", gaId)
                        .appendQueryParameter("userID", userId)
                        .appendQueryParameter("gmOffset", String.valueOf(gmOffset))
                        .appendQueryParameter("clickID", clickId)
                        .appendQueryParameter("mode", mode)
                        .appendQueryParameter("sdk_version", "5.4.9.3");

                // After onPreExecute, puClickId is never null, because it falls back to a stored
                // value defaulting to "".
                if (!puClickId.isEmpty()) {
                    builder.appendQueryParameter("_nv_pu_clid", puClickId);
                }
                // Location may still be null here. It is set by a runnable posted to the main
                // looper during onPreExecute, and that runnable may not have run yet when this
                // background thread reads the fields.
                if (latitude != null) {
                    builder.appendQueryParameter("lat", String.valueOf(latitude));
                }
                if (longitude != null) {
                    builder.appendQueryParameter("long", String.valueOf(longitude));
                }

                // Uses static UTM data held by UtmParser; it is added only when it exists and has
                // at least one entry.
                if (UtmParser.lastUtmJson != null && UtmParser.lastUtmJson.length() > 0) {
                    builder.appendQueryParameter("utm_params", String.valueOf(UtmParser.lastUtmJson));
                }
                if (cookieData != null && !cookieData.isEmpty()) {
                    builder.appendQueryParameter("cookieData", cookieData);
                }
                if (mobileAppId != null && !mobileAppId.isEmpty()) {
                    builder.appendQueryParameter("mobile_app_id", mobileAppId);
                }
                try {
                    Uri uri = builder.build();
                    URL url = new URL(uri.toString());
                    debugInfo.put("Settings REQ", url);
                    // Cleared before the request. handleResponse sets it back to true only when
                    // the reply carries a non-empty "events" section.
                    PushManager.firstInit = false;

                    HttpFetcher fetcher = new HttpFetcher(context,url, 10000, 15000);
                    String result = fetcher.downloadText();
                    debugInfo.put("Settings RES", result);

                    // An empty or missing body leaves response null, and null is returned below
                    // without throwing.
                    if (result != null && !result.isEmpty()) {
                        response = new JSONObject(result);
                    }
                    LogSender.sendDeviceLog(debugInfo, logTag, context);
                    // Returns from inside the try, so the logging at the end of the method runs
                    // only on the paths that skipped or failed the request.
                    return response;
                } catch (Exception e) {
                    // Covers URL, network and JSON parse errors. Control then falls through to the
                    // final log call and returns null.
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
        LogSender.sendDeviceLog(debugInfo, logTag, context);
        return null;
    }

    @Override
    public JSONObject doInBackground(Void... v) {
        // Runs on a background thread; all the work is delegated to fetchSettings.
        return fetchSettings(v);
    }

    /**
     * Handles the six sections independently, each inside its own try. A missing or broken section
     * is logged and skipped without stopping the ones after it. The order is cookie, banner, push,
     * bot, logs, events. A null response does nothing.
     */
    public void handleResponse(JSONObject response) {
        super.onPostExecute(response);
        if (response != null) {
            if(response.has("campaignCookie")){
                try {
                    String cookieJsonData=response.getString("campaignCookie");
                    if(!cookieJsonData.isEmpty()) {
                        handleCampaignCookie(cookieJsonData);
                    } else {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found CampaignCookies info NULL.", 2);
                    }
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error20 = " + e, 0);
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Response doesn't have campaignCookie key.", 2);
            }
            if (response.has("banner")) {
                try {
                    String banner = response.getString("banner");
                    if (banner != null && !banner.isEmpty()) {
                        handleInAppBanner(banner);
                    } else {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found Banner info NULL.", 2);
                    }
                } catch (JSONException e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Response doesn't have BANNER key.", 2);
            }
            if (response.has("push")) {
                try {
                    handlePushSettings(response.getString("push"));
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Response doesn't have PUSH SETTINGS key.", 2);
            }
            if (response.has("bot")) {
                try {
                    String bot = response.getString("bot");
                    if (bot != null && !bot.isEmpty()) {
                        handleBotData(bot);
                    } else {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found BOT info NULL.", 2);
                    }
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error7 = " + e, 0);
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Response doesn't have BOT key.", 2);
            }
            if (response.has("logs")) {
                try {
                    String logs = response.getString("logs");
                    if (logs != null && !logs.isEmpty()) {
                        handleLogs(logs);
                    } else {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found LOGS info NULL.", 2);
                    }
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Response doesn't have LOGS key.", 2);
            }
            if (response.has("events")) {
                try {
                    String events = response.getString("events");
                    if (events != null && !events.isEmpty()) {
                        // Set before handleEvents runs, so the flag is true even if that handler
                        // then finds a failed authentication or status.
                        PushManager.firstInit = true;
                        handleEvents(events);
                    } else {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found Events info null.", 2);
                    }
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Response doesn't have EVENTS key.", 2);
            }
        }
    }
    /**
     * Stores the whole "data" object in the chatbot file, but only when data.Authentication is
     * exactly "success". Any other value, or a missing key, is logged and leaves the existing file
     * untouched.
     */
    public final void handleBotData(String botData) {
        try {
            JSONObject jObject = new JSONObject(botData);
            if (jObject.has("data")) {
                JSONObject data = jObject.getJSONObject("data");
                if (data.has("Authentication")) {
                    String auth = data.getString("Authentication");
                    if (auth != null && auth.equals("success")) {
                        try {
                            final String fileName = "nv_chatbot_data";
                            // writeFile reports success as a boolean, and that result only decides
                            // which message is logged.
                            if (fileStore.writeFile(fileName, data.toString())) {
                                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Bot File written successfully!!", 1);
                            } else {
                                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Bot File not written!!", 1);
                            }
                        } catch (Exception e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2: " + e, 1);
                        }
                    } else {
                        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Found Authentication = " + auth + " for Bot.", 2);
                    }
                } else {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Authentication not found for Bot.", 2);
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found Bot does not have data key.", 2);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error17 = " + e, 0);
        }
    }
    /**
     * If VisitorCookieStore failed to build in onPreExecute, campaignStore is null and this call
     * throws into the catch below.
     */
    public final void handleCampaignCookie(String jsonData){
        try{
            campaignStore.saveResponse(jsonData);
        } catch(Exception e){
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error21 = " + e, 0);
        }
    }
    /**
     * With successful authentication, a status of "1" starts event sending. Any other status trims
     * the pending events to the first settings event. A missing key is only logged.
     */
    public final void handleEvents(String inAppSettings) {
        try {
            JSONObject jObject = new JSONObject(inAppSettings);
            if (jObject.has("data")) {
                JSONObject data = jObject.getJSONObject("data");
                if (data.has("Authentication")) {
                    String auth = data.getString("Authentication");
                    if (auth != null && auth.equals("success")) {
                        if (data.has("status")) {
                            String events_status = data.getString("status");
                            if (events_status != null && events_status.equals("1")) {
                                // analyticsActive is static, so sending starts at most once per
                                // process, however many settings replies arrive.
                                if (!PushManager.analyticsActive) {
                                    PushManager.analyticsActive = true;
                                    new EventApiClient(context).sendEvents();
                                }
                            } else {
                                // Runs for every status other than "1", including "0" and an empty
                                // string.
                                clearPendingUserEvents();
                                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Found Status = " + events_status + " for Events.", 2);
                            }
                        } else {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Status not found..!", 2);
                        }
                    } else {
                        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Found Authentication = " + auth + " for Events.", 2);
                    }
                } else {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Authentication not found for Events.", 2);
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found Events does not have data key.", 2);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error16 = " + e, 0);
        }
    }
    /**
     * Receives push_details, not the top-level reply. A missing "geofence" key makes getJSONArray
     * throw, which is logged at ERROR level.
     */
    public final void handleGeofence(JSONObject response) {
        try {
            JSONArray geo_data = response.getJSONArray("geofence");
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Geo data count = " + geo_data.length(), 0);
            // An empty array writes nothing, so a geofence file from an earlier run stays in
            // place.
            if (geo_data.length() > 0) {
                final String fileName = "nv_geofence_" + appId + ".txt";
                // The file name includes appId, so each app id keeps its own list. The geofence
                // manager refreshes only after a successful write.
                if (fileStore.writeFile(fileName, geo_data.toString())) {
                    GeofenceManager.getInstance(context).refresh();
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Geofence data not found..!", 2);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error15 = " + e, 1);
        }
    }
    public final void handleInAppBanner(String inAppBanner) {
        try {
            JSONObject jObject = new JSONObject(inAppBanner);
            if (jObject.has("data")) {
                JSONObject data = jObject.getJSONObject("data");
                if (data.has("Authentication")) {
                    String auth = data.getString("Authentication");
                    if (auth != null && auth.equals("success")) {
                        // getJSONArray throws when "notifications" is missing, and the catch below
                        // logs it. The boolean result of writeFile is ignored here.
                        JSONArray notifications = data.getJSONArray("notifications");
                        final String fileName = "nv_notifications_" + appId + ".txt";
                        fileStore.writeFile(fileName, notifications.toString());
                    } else {
                        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Found Authentication = " + auth + " for InApp Banner.", 2);
                    }
                } else {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Authentication not found for InApp Banner.", 2);
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found Banner does not have data key.", 2);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
        }
    }
    /**
     * Skips any authentication check and hands the parsed object to ServerLogSettings. It applies
     * the status filter, then the device filter.
     */
    public final void handleLogs(String logsData) {
        try {
            JSONObject logs = new JSONObject(logsData);
            ServerLogSettings serverLogSettings = new ServerLogSettings(context, logs);
            serverLogSettings.applyStatusFilter();
            serverLogSettings.applyDeviceFilter();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error18 = " + e, 0);
        }
    }
    /**
     * Walks data, then Authentication "success", then push_details. From that it sets the static
     * senderId and androidFlag, stores the flag as nvPushActive, starts token registration when
     * the flag is "1", and always ends with geofence handling.
     */
    public final void handlePushSettings(String pushSettings) {
        try {
            if (pushSettings != null && !pushSettings.isEmpty()) {
                JSONObject push = new JSONObject(pushSettings);
                if (push.has("data")) {
                    JSONObject data = push.getJSONObject("data");
                    if (data.has("Authentication")) {
                        String auth = data.getString("Authentication");
                        if (auth != null && !auth.isEmpty() && auth.equals("success")) {
                            if (data.has("push_details")) {
                                JSONObject pushDetails = data.getJSONObject("push_details");
                                try {
                                    if (pushDetails.has("android_gcm_id")) {
                                        // Assigned to the static field before it is compared with
                                        // the stored id below. Without this key, senderId keeps
                                        // whatever earlier run set.
                                        senderId = pushDetails.getString("android_gcm_id");
                                    } else {
                                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "senderID key not found", 2);
                                    }
                                    if (pushDetails.has("android")) {
                                        androidFlag = pushDetails.getString("android");
                                    } else {
                                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "android key not found", 2);
                                    }
                                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "GotSenderID NV !!!!", 1);
                                    try {
                                        // Stored even when the "android" key was absent, in which
                                        // case the value is "0" or the flag from an earlier call
                                        // on this instance.
                                        userPrefs.putString("nvPushActive", androidFlag);
                                    } catch (Exception e) {
                                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error11 = " + e, 0);
                                    }
                                    if (androidFlag.equals("1")) {
                                        String storedSenderId = userPrefs.getPrefs().getString("senderID", null);
                                        // A changed or first-seen sender id resets SendToServer so
                                        // the token is sent to the server again. With no stored
                                        // id, storedSenderId is null and a non-null senderId never
                                        // equals it. With no sender id at all, the stored one stays.
                                        if (senderId != null && !senderId.equals(storedSenderId)) {
                                            userPrefs.putBoolean("SendToServer", false);
                                            userPrefs.putString("senderID", senderId);
                                        }
                                        // Token fetching starts for every "1" flag, not only when
                                        // the sender id changed.
                                        PushManager.pushReceiving = true;
                                        new FcmTokenRegistrar(context).fetchToken(false);
                                    } else {
                                        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Found android = " + androidFlag + " in PUSH SETTINGS.", 2);
                                    }
                                    // Runs whatever androidFlag holds, so geofences are stored
                                    // even when push is off.
                                    handleGeofence(pushDetails);
                                } catch (Exception e) {
                                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error12 = " + e, 0);
                                }
                            } else if (data.has("Account")) {
                                String msg = data.getString("Account");
                                VisitorLogger.log(VisitorLogger.LogLevel.WARN, logTag, msg, 1);
                            }
                        } else {
                            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Found Authentication = " + auth + " for Push Settings.", 2);
                        }
                    } else {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Authentication not found for Push Settings.", 2);
                    }
                } else {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found Push Settings does not have data key.", 2);
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found Push Settings info NULL.", 2);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error13 = " + e, 0);
        }
    }

    @Override
    public void onPostExecute(JSONObject response) {
        // Runs on the main thread after doInBackground; all the work is delegated to
        // handleResponse.
        handleResponse(response);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        VisitorLogger.log(VisitorLogger.LogLevel.DEBUG, logTag, "Activating SIAA..", 0);
        ConfigReader configReader = new ConfigReader(context);
        appId = configReader.getBid();
        encryptedAppId = configReader.getBidExtra();
        debugInfo = new JSONObject();
        userPrefs = new PlainPrefs(context);
        deviceId = userPrefs.getPrefs().getString("ANDROID_ID", "");
        gaId = userPrefs.getPrefs().getString("G_A_ID", "");
        userId = userPrefs.getPrefs().getString("userID", "");
        clickId = userPrefs.getPrefs().getString("nv_anal_id", "");
        mode = userPrefs.getPrefs().getString("mode", "");
        // A stored click id is removed right after being read, so the next task to run finds none.
        // That happens whether or not this request succeeds.
        if (puClickId == null || puClickId.isEmpty()) {
            puClickId = userPrefs.getPrefs().getString("_nv_pu_clid", "");
            userPrefs.removeKey("_nv_pu_clid");
        }
        // Example: a zone at UTC+5:30 has a raw offset of 19800000 ms, and (0 - 19800000) / 60000
        // gives -330. Daylight saving is not counted, because raw offsets are used.
        gmOffset = (TimeZone.getTimeZone("UTC").getRawOffset() - TimeZone.getDefault().getRawOffset()) / (60 * 1000);
        final GeofenceChecker checker = new GeofenceChecker(context);
        if (checker.isLocationEnabled()) {
            // Posting to the main looper from the main thread defers the lookup until after
            // onPreExecute returns. Both coordinates are set only when a last location exists.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (checker.getLastLocation() != null) {
                        latitude = checker.getLastLocation().getLatitude();
                        longitude = checker.getLastLocation().getLongitude();
                    }
                }
            });
        }
        // A failure here leaves campaignStore and cookieData null. cookieData is then left out of
        // the query, and handleCampaignCookie throws into its own catch.
        try{
            campaignStore= new VisitorCookieStore(context);
            cookieData = campaignStore.buildCookieHeader();
        } catch(Exception e){
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error19 = " + e, 0);
        }
        // Sent as mobile_app_id only when it is non-null and non-empty.
        mobileAppId=fileStore.packageName();
    }
}
