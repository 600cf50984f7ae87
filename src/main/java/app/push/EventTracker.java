/*
 * Sends one tracking event whose device, user, click-id and attribute details travel as query
 * parameters of a single HTTPS URL. The constructor keeps the event name, scope, attributes and
 * ltv and creates the helpers. loadParams fills the remaining fields, blocking until the click-id
 * lookup sets ClickIdCheck when no id is stored, and then calls sendEvent itself. The worker
 * thread reads those fields, and processResponse turns the reply into a record code and saves any
 * campaignCookie. Each loading step has its own try, so one failure leaves only its own fields at
 * their defaults.
 */
package app.push;

import android.content.Context;
import android.net.Uri;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.events.Analytics;
import app.analytics.JourneyStore;
import app.device.DateUtils;
import app.device.DeviceInfo;
import app.device.NvUtils;
import app.log.LogSender;
import app.log.VisitorLogger;
import app.network.ConfigReader;
import app.network.HttpFetcher;
import app.network.NetworkUtils;
import app.network.VisitorCookieStore;
import app.notify.api.PushManager;
import app.prefs.PlainPrefs;

/**
 * Builds and sends one event request. loadParams gathers the values on the calling thread, then
 * sendEvent sends them on a new thread and reports the outcome through Analytics.record.
 */
public class EventTracker implements DeviceInfo {

    public final String LOG_TAG = "NV-SSAA";
    public String eventName;
    public String scope;
    public String ltv;
    public Context context;
    public PlainPrefs prefs;
    public VisitorCookieStore cookieStore;
    public Analytics reporter;

    public long installTime = 0, referralClickTime = 0;
    public int brandId;
    public String encryptionKey;
    public String mobileAppId, screenName;
    public JSONObject deviceInfo;
    public String cookieData;
    public JSONObject debugInfo;

    public String deviceId;
    public String userId;
    public String language;
    public String mode;
    public int appVersion;
    public double osVersion;
    public int gmOffset;
    public String clickId;
    public JSONObject attributes;

    public JourneyStore journey;

    /**
     * attributes is kept as given, except for install events, where sendEvent replaces it.
     */
    public EventTracker(Context ctx, String eventName, String scope, JSONObject attributes, String ltv) {
        this.context = ctx;
        this.eventName = eventName;
        this.scope = scope;
        this.attributes = attributes;
        this.ltv = ltv;

        this.journey = new JourneyStore(ctx);
        this.prefs = new PlainPrefs(ctx);
        this.cookieStore = new VisitorCookieStore(ctx);
        this.reporter = new Analytics();
    }

    /**
     * Runs on the caller's thread, so the click-id wait below blocks that thread. Calling
     * sendEvent without it would send defaults: brandId 0 would be reported as wrong credentials.
     */
    public void loadParams() {
        try {
            // A null eventName throws here and is only logged as Error1.
            if (eventName.equals("install")) {
                DateUtils dateUtils = new DateUtils(context);
                installTime = dateUtils.getInstallTime();
                referralClickTime = dateUtils.getReferrerClickTime();

            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error1 = " + e, 0);
        }

        try {
            NvUtils nvUtils = new NvUtils(context);
            mobileAppId = nvUtils.packageName();
            // screenName is copied from the static DeviceInfo field at load time, not when the
            // thread runs.
            screenName = DeviceInfo.screenName;
            appVersion = nvUtils.getVersionCode();
            osVersion = nvUtils.getAndroidVersion();
            deviceInfo = nvUtils.buildDeviceInfo();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error2 = " + e, 0);
        }

        try {
            cookieData = cookieStore.buildCookieHeader();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error3 = " + e, 0);
        }

        try {
            ConfigReader cfg = new ConfigReader(context);
            // If reading the config throws, brandId stays 0 and encryptionKey stays null, which
            // sendEvent reports with code 7 and no request.
            brandId = cfg.getBid();
            encryptionKey = cfg.getBidExtra();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error4 = " + e, 0);
        }

        try {
            deviceId = prefs.getPrefs().getString("ANDROID_ID", "");
            userId = prefs.getPrefs().getString("userID", "");
            // getDisplayLanguage gives a language name in the default locale, such as "English",
            // not a code such as "en".
            language = Locale.getDefault().getDisplayLanguage();
            mode = prefs.getPrefs().getString("mode", "");

            clickId = prefs.getPrefs().getString("nv_anal_id", "");
            boolean isClickIdCheck = prefs.getPrefs().getBoolean("ClickIdCheck", false);
            // Wait until the click id lookup has finished
            if (clickId.isEmpty() && !isClickIdCheck) {
                while (!isClickIdCheck) {
                    isClickIdCheck = prefs.getPrefs().getBoolean("ClickIdCheck", false);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error5 = " + e, 0);
                    }
                }
                clickId = prefs.getPrefs().getString("nv_anal_id", "");
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error6 = " + e, 0);
        }

        try {
            // Gives UTC minus the local raw offset in minutes, so the sign is the reverse of the
            // zone's offset. For UTC+5:30 this is (0 − 19800000) / 60000 = −330. Daylight saving
            // is not included in a raw offset.
            gmOffset = (TimeZone.getTimeZone("UTC").getRawOffset() - TimeZone.getDefault().getRawOffset()) / 60000;
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error7 = " + e, 0);
        }

        // Created before the thread starts because the thread writes the request URL and the
        // response into it for the device log.
        debugInfo = new JSONObject();
        sendEvent();
    }

    public final void sendEvent() {
        // The fields read inside the thread are those loadParams set before start, so the network
        // call happens off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // When credentials are missing, no request is built, but the device log below is
                // still sent.
                if (brandId == 0 || encryptionKey == null) {
                    reporter.record(eventName, "fail", "Wrong Credentials found. Re-check the AcmeEngage's BrandID & EncryptionKey in your app's manifest file.", 7.0, attributes, "event");

                } else {
                    try {
                        Uri.Builder builder = new Uri.Builder()
                                .scheme("https")
                                .authority("analytics.acmeengage.example")
                                .path("mobile/api/event")
                                .appendQueryParameter("bid", String.valueOf(brandId))
                                .appendQueryParameter("bid_e", encryptionKey)
                                .appendQueryParameter("event_name", eventName)
                                .appendQueryParameter("deviceID", deviceId)
                                .appendQueryParameter("device", "1")
                                .appendQueryParameter("userID", userId)
                                .appendQueryParameter("ltv", ltv)
                                .appendQueryParameter("gmOffset", String.valueOf(gmOffset))
                                .appendQueryParameter("clickID", clickId)
                                .appendQueryParameter("language", language)
                                .appendQueryParameter("mode", mode)
                                .appendQueryParameter("app_version", String.valueOf(appVersion))
                                .appendQueryParameter("os_version", String.valueOf(osVersion))
                                .appendQueryParameter("sdk_version", "5.4.9.3");

                        // scope must be numeric. Values of 7 or more, as well as missing or empty
                        // scope, are sent as "1", while "3" is sent as "3". A non-numeric scope
                        // throws, the outer catch logs and reports it, and no request is sent.
                        if (scope != null && !scope.isEmpty()) {
                            if (Integer.parseInt(scope) >= 7) {
                                builder.appendQueryParameter("scope", "1");
                            } else {
                                builder.appendQueryParameter("scope", scope);
                            }
                        } else {
                            builder.appendQueryParameter("scope", "1");
                        }

                        // PushManager.lastError is shared static state. It is sent as the push
                        // parameter only when non-empty.
                        String lastError = PushManager.lastError;
                        if (lastError != null && !lastError.isEmpty()) {
                            builder.appendQueryParameter("push", PushManager.lastError);
                        }

                        // The journey text is added only when the store returns a builder. A
                        // failure while appending is logged and the event is still sent.
                        StringBuilder sb = journey.getJourney();
                        if (sb != null) {
                            try {
                                builder.appendQueryParameter("journey", String.valueOf(sb));
                            } catch (Exception e) {
                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error8 = " + e, 0);
                            }
                        }

                        // For install events, the caller's attributes are dropped and replaced by
                        // a new object holding only the formatted install and referral-click
                        // times. Each time is added only when it is positive and formats to a
                        // non-empty string, so an install with neither sends "{}".
                        if (eventName.equals("install")) {
                            attributes = new JSONObject();

                            try {
                                if (installTime > 0) {
                                    // formatUnixTime takes the millisecond value as a string. Each
                                    // time has its own try, so a failure on one still lets the
                                    // other be added.
                                    String installTimeStr = DateUtils.formatUnixTime(String.valueOf(installTime));
                                    VisitorLogger.log(VisitorLogger.LogLevel.DEBUG, LOG_TAG, "AppInstallTime = " + installTimeStr, 1);
                                    if (installTimeStr != null && !installTimeStr.isEmpty()) {
                                        attributes.put("app_install_time", installTimeStr);
                                    }
                                }
                            } catch (Exception e) {
                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error9 = " + e, 0);
                            }

                            try {
                                if (referralClickTime > 0) {
                                    String referralClickTimeStr = DateUtils.formatUnixTime(String.valueOf(referralClickTime));
                                    VisitorLogger.log(VisitorLogger.LogLevel.DEBUG, LOG_TAG, "ReferralLinkClickTime = " + referralClickTimeStr, 1);
                                    if (referralClickTimeStr != null && !referralClickTimeStr.isEmpty()) {
                                        attributes.put("ref_link_click_time", referralClickTimeStr);
                                    }
                                }
                            } catch (Exception e) {
                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error10 = " + e, 0);
                            }

                        }

                        // String.valueOf turns a null attributes into the text "null", so this
                        // parameter is always present.
                        builder.appendQueryParameter("attributes", String.valueOf(attributes));

                        // These optional parameters are appended only when non-empty. An absent
                        // value leaves no key at all, unlike the fixed parameters above, which are
                        // sent even when empty.
                        if (mobileAppId != null && !mobileAppId.isEmpty())
                            builder.appendQueryParameter("mobile_app_id", mobileAppId);
                        if (screenName != null && !screenName.isEmpty())
                            builder.appendQueryParameter("screen_name", screenName);
                        if (deviceInfo != null && deviceInfo.length() > 0)
                            builder.appendQueryParameter("device_info", deviceInfo.toString());
                        if (cookieData != null && !cookieData.isEmpty())
                            builder.appendQueryParameter("cookieData", cookieData);

                        URL url = new URL(builder.build().toString());
                        // The URL goes into debugInfo before the download, so the device log shows
                        // the request even when the fetch fails.
                        debugInfo.put("Event REQ", url);

                        // With no connection, the request is skipped and code 16 is recorded.
                        if (NetworkUtils.isNetworkConnected(context)) {
                            HttpFetcher fetcher = new HttpFetcher(context, url, 10_000, 15_000);
                            String resp = fetcher.downloadText();
                            debugInfo.put("Event RES", resp);

                            // A null or empty reply records code 9. A reply that is not a JSON
                            // object throws in the constructor and reaches the outer catch with
                            // code 13.1.
                            if (resp != null && !resp.isEmpty()) {
                                JSONObject jsonObject = new JSONObject(resp);

                                processResponse(jsonObject);
                            } else {
                                reporter.record(eventName, "fail", "No response available corresponding to this event.", 9.0, attributes, "event");
                            }
                        } else {
                            reporter.record(eventName, "fail", "No internet found.", 16.0, attributes, "event");
                        }

                    } catch (Exception e) {
                        // Any exception from building the URL, fetching or parsing ends here. Code
                        // 13.1 tells these apart from the 13.0 that processResponse records for
                        // JSON errors.
                        VisitorLogger.logWithData(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Event-Error4 = " + e, 0, new JSONObject());
                        reporter.record(eventName, "fail", "Something went wrong while sending this event.", 13.1, attributes, "event");
                    }
                }

                // Runs after every branch, including the credential failure, and sends whatever
                // request and response reached debugInfo.
                LogSender.sendDeviceLog(debugInfo, LOG_TAG, context);

            }
        }).start();
    }

    /**
     * Maps the response to a record code: 0 success, 9.1 empty, 10 inactive, 11 or 11.1
     * conversion failed, 12 or 12.1 authentication, 13 parse error, 17 disabled. The campaign
     * cookie is handled in a separate try so it is still saved when status parsing throws.
     */
    public final void processResponse(JSONObject jsonObject) {
        // Runs on the sendEvent worker thread. For example,
        // {"Authentication":"success","Account":"success","Message":"tracked"} records success
        // with the text "<eventName> tracked.".
        try {
            if (jsonObject.length() > 0) {
                String status;
                if (jsonObject.has("Authentication")) {
                    status = jsonObject.getString("Authentication");
                    if (status != null && status.equals("success")) {
                        if (jsonObject.has("Account")) {
                            status = jsonObject.getString("Account");
                            // Account is compared against exact server text. Any value other than
                            // this text or "success" counts as a failed conversion, code 11.
                            if (status.equals("Life cycle events inactive. Upgrade now.")) {
                                String str = "Tracking Error : " + eventName + " Event could not be track because \"life cycle events inactive\" or your account is not upgraded." + " \n" +
                                        "Kindly activate lifecycle event from AcmeEngage account or upgrade your account if required.";
                                VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, str, 1);
                                reporter.record(eventName, "fail", "LIFE-CYCLE Events INACTIVE or Your Account is not Upgraded. Kindly activate lifecycle event from AcmeEngage Account or Upgrade your account if required.", 10.0, attributes, "event");

                            } else if (status.equals("success")) {
                                String msgText = "Tracking Conversion successful for " + eventName;
                                if (jsonObject.has("Message")) {
                                    status = jsonObject.getString("Message");
                                    if (status != null && !status.isEmpty()) {
                                        msgText = eventName + " " + status;
                                    }
                                }
                                VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, msgText + ".", 1);
                                reporter.record(eventName, "success", msgText + ".", 0.0, attributes, "event");

                                // For scopes of 7 or more, which sendEvent sent as "1", the time
                                // of this success is stored under nv_Periodicity4Event_ followed
                                // by the event name. It is formatted as yyyy-MM-dd HH:mm:ss in
                                // local time with English digits, and after the remove and put the
                                // key holds only this latest time.
                                if (scope != null && !scope.isEmpty() && Integer.parseInt(scope) >= 7) {
                                    String prefKey = "nv_Periodicity4Event_" + eventName;
                                    Calendar cal = Calendar.getInstance();
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                    String eventFiredTime = sdf.format(cal.getTime());
                                    if (prefs.getPrefs().contains(prefKey)) {
                                        prefs.removeKey(prefKey);
                                    }
                                    prefs.putString(prefKey, eventFiredTime);
                                }
                            } else {
                                reporter.record(eventName, "fail", "Conversion failed.", 11.0, attributes, "event");
                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Tracking Failed : " + "Conversion failed for " + eventName, 1);
                            }

                        } else {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Event: Account Key not found.", 0);
                            reporter.record(eventName, "fail", "Conversion failed.", 11.1, attributes, "event");
                        }
                    } else if (status != null && status.equals("Attribution tracking is disabled")) {
                        reporter.record(eventName, "fail", "Attribution tracking is disabled from AE Panel.", 17.0, attributes, "event");
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Attribution tracking is disabled from AE-Panel.", 0);

                    } else {
                        reporter.record(eventName, "fail", "Authentication error.", 12.0, attributes, "event");
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Event: Authentication Error ---> " + status, 0);
                    }
                } else {
                    reporter.record(eventName, "fail", "Authentication error.", 12.1, attributes, "event");
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Event: Authentication Key not found.", 0);
                }

                // Logged whichever branch ran above, so a successful reply with a Message is
                // logged twice.
                if (jsonObject.has("Message")) {
                    status = jsonObject.getString("Message");
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, eventName + " :: " + status, 1);
                }

            } else {
                // An empty object {} records code 9.1.
                reporter.record(eventName, "fail", "No response available corresponding to this event.", 9.1, attributes, "event");
            }
        } catch (JSONException e) {
            // Only JSONException is caught here, such as when a present key holds a value that
            // getString cannot return.
            reporter.record(eventName, "fail", "Something went wrong while processing with Response.", 13.0, attributes, "event");
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error11 = " + e, 0);
        }

        try {
            if (jsonObject.has("campaignCookie")) {
                String campaignCookie = jsonObject.getString("campaignCookie");
                // A campaignCookie that is present but empty is logged and not saved.
                if (!campaignCookie.isEmpty()){
                    cookieStore.saveResponse(campaignCookie);
                } else {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Found CampaignCookies info NULL.", 2);
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Response doesn't have campaignCookie key.", 2);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error12 = " + e, 0);
        }
    }

}
