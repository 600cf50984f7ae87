/*
 * Asks the server to schedule a push notification to this device with the given tag, time and
 * optional content. send starts the inner SchedulePushTask on the thread pool. Its onPreExecute
 * picks a demo endpoint for some package names and reads the cookie header. Both results go into
 * the outer object's path and cookieData fields, which doInBackground then reads. doInBackground
 * waits briefly for a stored push token, sends one GET request and logs the reply.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

import app.device.DeviceInfo;
import app.device.NvUtils;
import app.log.VisitorLogger;
import app.network.HttpFetcher;
import app.network.VisitorCookieStore;

public class ScheduledPushSender implements DeviceInfo {
    public final String logTag = "NV-SNA";
    /**
     * Default endpoint; onPreExecute may replace it before the request is built.
     */
    public String path = "mobile/api/schedule";

    public Context context;
    public SharedPreferences prefs;
    public String title;
    public String message;
    public String tag;
    public String url;
    public String time;
    public String icon;
    public String notificationId;
    /**
     * Filled by SchedulePushTask.onPreExecute; it stays null if the cookie store throws, and then
     * the parameter is omitted.
     */
    public String cookieData;

    public ScheduledPushSender(Context context, SharedPreferences prefs, String title, String message,
                               String tag, String url, String time, String icon, String notificationId) {
        this.context = context;
        this.prefs = prefs;
        this.title = title;
        this.message = message;
        this.tag=tag;
        this.time=time;
        this.icon=icon;
        this.url=url;
        this.notificationId=notificationId;
    }

    /**
     * An inner, non-static class, so it reads and writes the enclosing sender's fields directly.
     */
    public class SchedulePushTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            String pkgname = context.getPackageName();
            // Packages starting with these prefixes use the demo push endpoint instead of the
            // schedule endpoint.
            if (pkgname.startsWith("com.sampleapp_") || pkgname.startsWith("com.samplevendor")) {
                path = "mobile/api/demoAppPush";
            }

            try {
                cookieData = new VisitorCookieStore(context).buildCookieHeader();
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = "+e,0);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            // A bid of 0 or a null bid_e means the app is not configured, and the request is
            // skipped below.
            int bid = prefs.getInt("bid", 0);
            String bidE = prefs.getString("bid_e", null);
            String gcmRegisterId = prefs.getString("GCM_Registration_ID", null);
            String mode = prefs.getString("mode", "");

            String mobileAppId = new NvUtils(context).packageName();

            // Wait up to 10 seconds for the FCM token to be stored.
            for (int i = 0; i < 10; i++) {
                // There are up to ten reads with a one-second sleep after each miss: a token
                // already stored means no delay, and a token that never arrives costs about ten
                // seconds. An interrupt is only logged, and the loop keeps waiting.
                gcmRegisterId = prefs.getString("GCM_Registration_ID", null);
                if (gcmRegisterId != null) break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = ",0);
                }
            }

            // bid, bid_e, notificationId, time, the token and tag are required; if any is missing
            // nothing is sent and nothing is logged.
            if (bid != 0 && bidE != null && notificationId != null && time != null
                    && gcmRegisterId != null && tag != null) {
                try {
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("https")
                            .authority("api.pushservice.example")
                            .path(path)
                            .appendQueryParameter("bid", String.valueOf(bid))
                            .appendQueryParameter("bid_e", bidE)
                            .appendQueryParameter("device", "1")
                            .appendQueryParameter("subscriptionID", gcmRegisterId)
                            .appendQueryParameter("notificationID", notificationId)
                            .appendQueryParameter("tag", tag)
                            .appendQueryParameter("time", time)
                            .appendQueryParameter("mode", mode)
                            .appendQueryParameter("sdk_version", "5.4.9.3");

                    // Optional content parameters are sent only when non-null; unlike cookieData
                    // and mobileAppId, empty strings are still sent.
                    if (title != null) builder.appendQueryParameter("title", title);
                    if (message != null) builder.appendQueryParameter("message", message);
                    if (url != null) builder.appendQueryParameter("url", url);
                    if (icon != null) builder.appendQueryParameter("icon", icon);

                    if (cookieData != null && !cookieData.isEmpty()) {
                        builder.appendQueryParameter("cookieData", cookieData);
                    }

                    if (mobileAppId != null && !mobileAppId.isEmpty())
                        builder.appendQueryParameter("mobile_app_id", mobileAppId);

                    String link = builder.build().toString();
                    URL myurl = new URL(link);

                    String jsonData = new HttpFetcher(context, myurl, 10 * 1000, 15 * 1000).downloadText();

                    JSONObject responseobj = new JSONObject(jsonData);
                    if (responseobj.length() > 0) {
                        String msg = "Response = ";
                        if (responseobj.has("Authentication")) {
                            String status = responseobj.getString("Authentication");
                            msg += "Authentication : " + status;
                            // On success, message, responseType and status_code are added to the
                            // summary when present; any other status is logged as an error, and
                            // the summary still records it.
                            if (status != null && status.equals("success")) {
                                if (responseobj.has("message"))
                                    msg += "\nMessage : " + responseobj.getString("message");
                                if (responseobj.has("responseType"))
                                    msg += "\nResponseType : " + responseobj.getString("responseType");
                                if (responseobj.has("status_code"))
                                    msg += "\nStatus : " + responseobj.getString("status_code");
                            } else {
                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Authentication Value Error ---> "+status,2);
                            }
                        } else {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Authentication Key Error.",2);
                        }
                        // Logged for every non-empty reply, whether or not authentication
                        // succeeded.
                        VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE, logTag, msg,0);
                    } else {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Response not found.",0);
                    }
                } catch (IOException e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = "+e,0);
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = "+e,0);
                }
            }
            return null;
        }
    }

    public void send() {
        // Each call creates a new task, because an AsyncTask instance can run only once.
        new SchedulePushTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
