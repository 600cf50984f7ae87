/*
 * Sends the current user and device profile to an analytics endpoint and applies a successful
 * reply to stored preferences. The constructor only stores the user id and params. loadDeviceData
 * then gathers app, cookie, config, preference and time-zone values into fields and starts a
 * background thread that builds the request from them. A reply marked successful updates the
 * current and previous user id, saves the campaign cookie, may reset hit data and re-initialise
 * the push API, and tracks the uuid. Almost every step logs its own failure and carries on.
 */
package app.push;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.DeviceInfo;
import app.device.NvUtils;
import app.events.EventApiClient;
import app.log.LogSender;
import app.log.VisitorLogger;
import app.network.ConfigReader;
import app.network.DeviceUtils;
import app.network.HttpFetcher;
import app.network.VisitorCookieStore;
import app.notify.api.PushManager;
import app.prefs.PlainPrefs;

public class UserDataSync implements DeviceInfo {

    public Context context;
    public PlainPrefs prefs;
    public final String logTag = "NV-SUD";
    public String appId, appVersion, screenName, language, cookieData, clickId;
    public boolean clickIdCheck;
    /**
     * prevUserId stays null unless an earlier sync stored prev_user_id; it is sent only when
     * non-empty.
     */
    public String deviceId, userId, prevUserId, userParams, bidEncoded;
    /**
     * gmOffset is in minutes and is derived in loadDeviceData.
     */
    public int bid,gmOffset;
    public JSONObject deviceInfo, debugInfo;

    public UserDataSync(Context context, String userId,String userParams) {
        this.context = context;
        // A null user id becomes "", so the userID parameter always carries a string.
        if (userId == null)
            this.userId = "";
        else
            this.userId = userId;
        this.userParams = userParams;
        this.prefs = new PlainPrefs(context);

    }

    /**
     * Each block has its own try, so a failure leaves only its fields at their defaults (null or
     * 0). A null optional field is left out of the request, while bid 0 or a null bidEncoded skips
     * the request entirely.
     */
    public void loadDeviceData() {
        try {
            NvUtils deviceDetails = new NvUtils(context);
            appVersion = String.valueOf(deviceDetails.getVersionCode());
            appId = deviceDetails.packageName();
            screenName = DeviceInfo.screenName;
            deviceInfo = deviceDetails.buildDeviceInfo();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }

        try {
            cookieData = new VisitorCookieStore(context).buildCookieHeader();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }

        try {
            ConfigReader configReader = new ConfigReader(context);
            bid = configReader.getBid();
            bidEncoded = configReader.getBidExtra();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }

        try {
            // Read only when the key exists; otherwise prevUserId keeps its current value.
            if (prefs.getPrefs().contains("prev_user_id"))
                prevUserId = prefs.getPrefs().getString("prev_user_id",null);
            deviceId = prefs.getPrefs().getString("ANDROID_ID", "");
            language = Locale.getDefault().getDisplayLanguage();
            clickId = prefs.getPrefs().getString("nv_anal_id", "");
            clickIdCheck = prefs.getPrefs().getBoolean("ClickIdCheck", false);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
        }
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "UserID = " + this.userId, 2);

        try {
            // UTC's raw offset is 0, so a device at UTC+05:30 (19,800,000 ms) gives (0 - 19800000)
            // / 60000 = -330. The sign is the reverse of the zone's offset, and raw offsets ignore
            // daylight saving.
            gmOffset = (TimeZone.getTimeZone("UTC").getRawOffset() - TimeZone.getDefault().getRawOffset())/(60 * 1000);
        }catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
        }

        // Created just before the thread starts, because that thread writes the request and
        // response into it.
        debugInfo = new JSONObject();

        // Returns at once; the request runs on its own thread, so the sync may not have finished
        // when loadDeviceData returns.
        sendUserRequest();
    }

    private void sendUserRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bid != 0 && bidEncoded != null) {
                    try {

                        Uri.Builder uriBuilder = new Uri.Builder().scheme("https").authority("analytics.sdkvendor.example").path("mobile/api/user")
                                .appendQueryParameter("bid", String.valueOf(bid))
                                .appendQueryParameter("bid_e", bidEncoded)
                                .appendQueryParameter("deviceID", deviceId)
                                .appendQueryParameter("device", "1")
                                .appendQueryParameter("userID", userId)
                                .appendQueryParameter("gmOffset", String.valueOf(gmOffset))
                                .appendQueryParameter("language",language)
                                .appendQueryParameter("clickID", clickId)
                                .appendQueryParameter("userParams", userParams)
                                .appendQueryParameter("sdk_version", "5.4.9.3");
                        if (appVersion != null && !appVersion.isEmpty())
                            uriBuilder.appendQueryParameter("app_version", appVersion);
                        if (appId != null && !appId.isEmpty())
                            uriBuilder.appendQueryParameter("mobile_app_id", appId);
                        if (screenName != null && !screenName.isEmpty())
                            uriBuilder.appendQueryParameter("screen_name", screenName);
                        if (deviceInfo != null && deviceInfo.length() > 0)
                            uriBuilder.appendQueryParameter("device_info", deviceInfo.toString());
                        if (cookieData != null && !cookieData.isEmpty())
                            uriBuilder.appendQueryParameter("cookieData", cookieData);
                        if (prevUserId != null && !prevUserId.isEmpty())
                            uriBuilder.appendQueryParameter("prev_user_id", prevUserId);
                        Uri uri = uriBuilder.build();
                        URL requestUrl = new URL(uri.toString());
                        debugInfo.put("User REQ", requestUrl);
                        HttpFetcher fetcher = new HttpFetcher(context,requestUrl, 10000, 15000);
                        String responseString = fetcher.downloadText();
                        debugInfo.put("User RES", responseString);
                        // A null or empty body skips handleResponse, and with it the event send at
                        // its end; a non-JSON body throws and is logged as Error7.
                        if (responseString != null && !responseString.isEmpty()) {
                            JSONObject responseJson = new JSONObject(responseString);
                            handleResponse(responseJson);
                        }

                    } catch (Exception e) {
                        VisitorLogger.logWithData(VisitorLogger.LogLevel.ERROR, logTag, "Error7 = " + e, 1, new JSONObject());
                    }
                } // End of If
                // The device log is sent whether or not a request was made or succeeded.
                LogSender.sendDeviceLog(debugInfo, logTag, UserDataSync.this.context);
            }
        }).start();
    }

    /**
     * Runs on the request thread except for the final event send, which is posted to the main
     * looper. A missing "Authentication" or "Account" key throws, goes to Error9 and skips every
     * preference update, but the event send still follows.
     */
    private void handleResponse(JSONObject response) {
        try {
            String auth = response.getString("Authentication");
            String account = response.getString("Account");

            if (auth != null && auth.equals("success") && account != null && account.equals("success")) {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO,logTag,"Authentication = " + auth,0);
                // true when the stored user id is kept as it is
                boolean userIdUnchanged = false;
                String responseUserId = null;
                if (response.has("userID")) {
                    responseUserId = response.getString("userID");
                }
                // Suppose stored "a" and reply "b": prev_user_id becomes "a", userID becomes "b"
                // and pushReceiving is cleared. With stored "a" and reply "a", or no userID in the
                // reply, only prev_user_id is set to "a". With no stored userID, prev_user_id
                // takes the reply's id, possibly null.
                if (prefs.getPrefs().contains("userID")) {
                    String oldUserId = prefs.getPrefs().getString("userID",null);
                    if (oldUserId != null) {
                        prefs.putString("prev_user_id", oldUserId);
                        userIdUnchanged = responseUserId == null || oldUserId.equals(responseUserId);
                    }
                } else {
                    prefs.putString("prev_user_id", responseUserId);
                }

                if (!response.has("campaignCookie")) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag,"Response doesn't have campaignCookie key.",2);
                } else {
                    try {
                        String campaignCookie = response.getString("campaignCookie");
                        if (!campaignCookie.isEmpty())
                            saveCookieData(campaignCookie,context);
                        else
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag,"Found CampaignCookies info NULL.",2);
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag,"Error8 = " + e,0);
                    }
                }
                if (!userIdUnchanged && responseUserId != null) {
                    prefs.putString("userID",responseUserId);
                    PushManager.pushReceiving = false;
                }

                if (!response.has("new_user_hit")) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag,"Response doesn't have new_user_hit key.",2);
                } else {
                    String newUserHit = response.getString("new_user_hit");
                    // Only the value "2" removes the saved hit data. Any new_user_hit value sets
                    // hitNotificationsApi, which NotificationCenter clears after delivering its
                    // list, and calls initializeApi.
                    if (newUserHit.equals("2")) {
                        prefs.removeKey("nv_hit_data");
                        prefs.removeKey("nv_hit_uid_data");
                    }
                    prefs.putBoolean("hitNotificationsApi", true);
                    PushManager.getInstance(context).initializeApi();
                }

                if (!response.has("uuid")) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag,"Response doesn't have uuid key.",2);
                } else {

                    String prevUuid = null;
                    if (prefs.getPrefs().contains("nv_prev_uuid")) {
                        prevUuid =  prefs.getPrefs().getString("nv_prev_uuid",null);
                    }
                    // A first or changed uuid refreshes the banner state and stores the uuid as
                    // nv_prev_uuid, so the refresh happens once per distinct uuid; setUuid runs on
                    // every reply that carries one.
                    if (prevUuid == null || prevUuid.isEmpty() || !response.getString("uuid").equals(prevUuid)) {
                        BannerState bannerState = new BannerState(context);
                        bannerState.refresh(true);
                        prefs.removeKey("nv_prev_uuid");
                        prefs.putString("nv_prev_uuid",response.getString("uuid"));
                    }
                    DeviceUtils.setUuid(response.getString("uuid"));
                }

            }
        } catch (JSONException e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error9 = " + e, 0);
        }
        try {
            // The event send is posted to the main looper with PushManager.getContext() rather
            // than this instance's context.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    EventApiClient apiClient = new EventApiClient(PushManager.getContext());
                    apiClient.send();
                }
            });
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
        }
    }

    /**
     * Hands the raw campaignCookie string to VisitorCookieStore; failures are logged, not thrown,
     * so handleResponse goes on with the next key.
     */
    public final void saveCookieData(String objectString, Context context) {
        try {
            VisitorCookieStore cookieStore = new VisitorCookieStore(context);
            cookieStore.saveResponse(objectString);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error11 = " + e, 0);
        }
    }
}
