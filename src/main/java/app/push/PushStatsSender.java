package app.push;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.net.URL;

import app.device.DeviceInfo;
import app.log.VisitorLogger;
import app.network.ConfigReader;
import app.network.HttpFetcher;
import app.prefs.PlainPrefs;

/**
 * Sends one push statistic (views, clicks, inbox_click, inbox_view, inbox_push_view) for a
 * notification, to the payload's stats URL when there is one, otherwise to the push service.
 */
public class PushStatsSender implements DeviceInfo {
    public final String logTag = "NV-ET2";
    public Context context;
    public String nid, sid, statsType, clickKey, clickValue, statsUrl;

    public PushStatsSender(Context context, String nid, String sid, String statsType, String clickKey, String clickValue) {
        this(context, nid, sid, statsType, clickKey, clickValue, null);
    }

    public PushStatsSender(Context context, String nid, String sid, String statsType, String clickKey, String clickValue, String statsUrl) {
        this.context = context;
        this.nid = nid;
        this.sid = sid;
        this.statsType = statsType;
        this.clickKey = clickKey;
        this.clickValue = clickValue;
        this.statsUrl = statsUrl;
    }

    /**
     * Returns at once; the request runs on the thread pool.
     */
    public void send() {
        new StatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class StatsTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            try {
                ConfigReader configReader = new ConfigReader(context);
                PlainPrefs prefs = new PlainPrefs(context);
                Uri.Builder builder;
                if (statsUrl != null && !statsUrl.isEmpty() && !statsUrl.equals("null")) {
                    builder = Uri.parse(statsUrl).buildUpon();
                } else {
                    builder = new Uri.Builder()
                            .scheme("https")
                            .authority("api.pushservice.example")
                            .path("mobile/api/stats");
                }
                builder.appendQueryParameter("bid", String.valueOf(configReader.getBid()))
                        .appendQueryParameter("bid_e", String.valueOf(configReader.getBidExtra()))
                        .appendQueryParameter("deviceID", prefs.getPrefs().getString("ANDROID_ID", ""))
                        .appendQueryParameter("device", "1")
                        .appendQueryParameter("statsType", statsType)
                        .appendQueryParameter("sdk_version", "5.4.9.3");
                if (nid != null && !nid.isEmpty()) {
                    builder.appendQueryParameter("nid", nid);
                }
                if (sid != null && !sid.isEmpty()) {
                    builder.appendQueryParameter("sid", sid);
                }
                if (clickKey != null && !clickKey.isEmpty()) {
                    builder.appendQueryParameter(clickKey, clickValue);
                }
                URL url = new URL(builder.build().toString());
                String response = new HttpFetcher(context, url, 10 * 1000, 15 * 1000).downloadText();
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Stats " + statsType + " for " + nid + " = " + response, 2);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            }
            return null;
        }
    }
}
