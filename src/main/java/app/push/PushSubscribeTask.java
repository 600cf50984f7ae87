/*
 * Registers a push token with the server, or with the four-argument constructor unsubscribes it
 * from a category, in one GET request that carries device metadata. The metadata steps each catch
 * their own failures, so a field that could not be read keeps its default and the request still
 * goes out. A zero bid, a missing bid_e or a null subscriptionId skips the request instead. When
 * the reply says "Authentication":"success", the token is saved as GCM_Registration_ID. If push
 * receiving is on, a Push_Registered event is then posted to PushManager's in-app callback on the
 * main thread.
 */
package app.push;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.DeviceInfo;
import app.device.NvUtils;
import app.log.VisitorLogger;
import app.network.ConfigReader;
import app.network.HttpFetcher;
import app.network.VisitorCookieStore;
import app.notify.api.PushManager;
import app.prefs.PlainPrefs;

public class PushSubscribeTask extends AsyncTask<Void, Void, Void> implements DeviceInfo {
    public final String logTag = "NV-SSI";
    public PlainPrefs prefs;
    public Context context;
    public String subscriptionId;
    public ConfigReader bidInfo;
    /**
     * Only the four-argument constructor sets this, so only that path adds the unsubscribe and
     * category parameters.
     */
    public boolean isUnsubscribe = false;
    public String category;
    public int unsubscribeValue;
    public String mobileAppId;
    public JSONObject deviceInfo;
    public String screenName;
    public int appVersion;
    public double osVersion;
    public int gmOffset;

    public PushSubscribeTask(Context context, String subscriptionId) {
        this.context = context;
        this.subscriptionId = subscriptionId;
    }

    public PushSubscribeTask(Context context, String subscriptionId, String category, int unsubscribeValue) {
        this.context = context;
        this.subscriptionId = subscriptionId;
        this.category = category;
        this.isUnsubscribe = true;
        this.unsubscribeValue = unsubscribeValue;
    }

    @Override
    public Void doInBackground(Void... params) {
        try {
            String cookieData = null;
            // On failure cookieData stays null and the cookieData parameter is left out.
            try {
                cookieData = new VisitorCookieStore(context).buildCookieHeader();
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = "+e,0);
            }

            // If a call here throws, the fields after it keep their defaults, so for example
            // app_version can be sent as "0".
            try {
                NvUtils nvUtils = new NvUtils(context);
                mobileAppId = nvUtils.packageName();
                screenName = DeviceInfo.screenName;
                appVersion = nvUtils.getVersionCode();
                osVersion = nvUtils.getAndroidVersion();
                deviceInfo = nvUtils.buildDeviceInfo();
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = "+e,0);
            }

            // Offset of local time from UTC, in minutes
            try {
                int gmtOffset = TimeZone.getTimeZone("UTC").getRawOffset();
                int localOffset = TimeZone.getDefault().getRawOffset();
                // Raw offsets ignore daylight saving. For a zone at UTC+5:30 the local raw offset
                // is 19,800,000 ms, so (0 - 19,800,000) / 60,000 = -330; zones east of UTC give
                // negative values.
                gmOffset = (gmtOffset - localOffset) / (60 * 1000);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error7 = "+e,0);
            }

            // Unlike the steps above, this setup is not guarded on its own, so an exception here
            // skips the request and reaches the outer catch.
            bidInfo = new ConfigReader(context);
            int bidVal = bidInfo.getBid();
            String bidExtra = bidInfo.getBidExtra();
            prefs = new PlainPrefs(context);
            String userIdVal = prefs.getPrefs().getString("userID", "");
            String clickIdVal = prefs.getPrefs().getString("nv_anal_id", "");
            String modeVal = prefs.getPrefs().getString("mode", "");

            // Without a bid, a bid_e or a token there is nothing to register, so the request is
            // skipped and a warning logged.
            if (bidVal != 0 && bidExtra != null && subscriptionId != null) {
                Uri.Builder builder = new Uri.Builder()
                        .scheme("https")
                        .authority("api.pushservice.example")
                        .path("mobile/api/android_subscribe")
                        .appendQueryParameter("bid", String.valueOf(bidVal))
                        .appendQueryParameter("bid_e", bidExtra)
                        .appendQueryParameter("device_id", prefs.getPrefs().getString("ANDROID_ID", ""))
                        .appendQueryParameter("userID", userIdVal)
                        .appendQueryParameter("gmOffset", String.valueOf(gmOffset))
                        .appendQueryParameter("subscriptionId", subscriptionId)
                        .appendQueryParameter("clickID", clickIdVal)
                        .appendQueryParameter("mode", modeVal)
                        .appendQueryParameter("sdk_version", "5.4.9.3")
                        .appendQueryParameter("app_version", String.valueOf(appVersion))
                        .appendQueryParameter("os_version", String.valueOf(osVersion))
                        .appendQueryParameter("device", "1");

                if (isUnsubscribe) {
                    // The category is sent as an empty string when null, so unsubscribe requests
                    // always carry the parameter.
                    builder.appendQueryParameter("unsubscribe", String.valueOf(unsubscribeValue));
                    if (category != null) {
                        builder.appendQueryParameter("category", category);
                    } else {
                        builder.appendQueryParameter("category", "");
                    }
                }

                if (cookieData != null && !cookieData.isEmpty()) {
                    builder.appendQueryParameter("cookieData", cookieData);
                }

                if (screenName != null && !screenName.isEmpty())
                    builder.appendQueryParameter("screen_name", screenName);

                if (deviceInfo != null && deviceInfo.length() > 0) {
                    builder.appendQueryParameter("device_info", deviceInfo.toString());
                }

                if (mobileAppId != null && !mobileAppId.isEmpty()) {
                    builder.appendQueryParameter("mobile_app_id", mobileAppId);
                }

                String link = builder.build().toString();
                URL myurl = new URL(link);

                // Timeouts are passed in milliseconds (10 s and 15 s).
                String jsonResponseString = new HttpFetcher(context, myurl, 10 * 1000, 15 * 1000).downloadText();

                // This parse sits outside the inner try, so a non-JSON reply is logged by the
                // outer generic catch rather than the JSONException handler.
                JSONObject responseObj = new JSONObject(jsonResponseString);
                try {
                    if (responseObj.length() > 0) {
                        if (responseObj.has("Authentication")) {
                            String status = responseObj.getString("Authentication");
                            if (!status.isEmpty() && status.equals("success")) {
                                // Storing the token lets FcmTokenRegistrar see an unchanged token
                                // later and skip registering it again unless forced.
                                prefs.putString("GCM_Registration_ID", subscriptionId);
                                // The callback is delivered on the main thread rather than on this
                                // background thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // pushReceiving and inAppCallback are read when the posted
                                        // code runs, not when the request finished.
                                        if (PushManager.pushReceiving) {
                                            try {
                                                if (PushManager.inAppCallback!=null) {
                                                    // A fresh event object, separate from the server
                                                    // reply, carries the status, event name and
                                                    // subscriptionId.
                                                    JSONObject responseObj = new JSONObject();
                                                    responseObj.put("status", "success");
                                                    responseObj.put("eventName", "Push_Registered");
                                                    responseObj.put("attributes", new JSONObject().put("subscriptionId", subscriptionId));
                                                    PushManager.inAppCallback.onResponse(responseObj);
                                                }
                                            } catch (Exception e) {
                                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = "+e,0);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = "+e,0);
                }

            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.WARN, logTag, "SendRegID :: incorrect parameter",1);
            }
        } catch (IOException e) {
            // Network and I/O failures are logged separately from every other exception.
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = "+e,0);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = "+e,0);
        }
        return null;
    }
}
