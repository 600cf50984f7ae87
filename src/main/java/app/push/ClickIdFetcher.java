/*
 * Resolves a click id in the background and stores it in shared preferences under nv_anal_id.
 * startFetch runs ClickIdTask on the thread pool. onPreExecute builds the cookie header on the
 * calling thread. doInBackground then, on first launch, waits for an install-time id, and
 * otherwise asks the network for one once the interval check passes. When doInBackground finishes
 * normally it sets ClickIdCheck, and EventTracker.loadParams polls that flag before it reads
 * nv_anal_id.
 */
package app.push;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.DeviceInfo;
import app.device.NvUtils;
import app.log.VisitorLogger;
import app.network.HttpFetcher;
import app.network.VisitorCookieStore;
import app.prefs.PlainPrefs;

public class ClickIdFetcher implements DeviceInfo {

    public final String LOG_TAG = "NV-CICA";
    public Context context;
    public PlainPrefs prefs;

    public long storedClickTime;
    public long clickTime;
    public boolean clickValid = true;
    public String packageName;
    /**
     * Written in onPreExecute on the calling thread and read in doInBackground. It stays null when
     * building the header throws, which only leaves out the cookieData parameter.
     */
    public String cookieData;

    public ClickIdFetcher(Context ctx) {
        this.context = ctx;
        this.prefs = new PlainPrefs(ctx);
    }

    public void startFetch() {
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing
        // behind them on the serial default executor.
        new ClickIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class ClickIdTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                VisitorCookieStore cookieStore = new VisitorCookieStore(context);
                cookieData = cookieStore.buildCookieHeader();
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error4 = " + e, 0);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            boolean needsFetch = true;

            // On first launch, wait up to ten seconds for the install-time click id
            if (prefs.getPrefs().getBoolean("isFirstLaunch", true)) {
                // If install_nv_anal_id shows up during these polls, it is copied to nv_anal_id
                // and needsFetch turns false. If it never shows up, the loop ends after ten sleeps
                // and the network path below decides. isFirstLaunch is only read here, never
                // written.
                for (int i = 0; i < 10; i++) {
                    String id = prefs.getPrefs().getString("install_nv_anal_id", null);
                    if (id != null) {
                        prefs.putString("nv_anal_id", prefs.getPrefs().getString("install_nv_anal_id", null));
                        needsFetch = false;
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error1 = " + ex, 0);
                    }
                }
            }

            // check interval
            storedClickTime = prefs.getPrefs().getLong("click_id_stored_time", 0);
            // The interval check runs even when the install id was found, so storedClickTime,
            // clickTime and clickValid are refreshed on every run.
            clickTime = System.currentTimeMillis();
            NvUtils nvUtils = new NvUtils(context);
            // 15 * 60 * 1000L is 900000 ms, fifteen minutes, and the L keeps the product in long
            // arithmetic. When no fetch has ever been stored, storedClickTime is 0.
            clickValid = nvUtils.checkInterval(context, clickTime, storedClickTime, 15 * 60 * 1000L);

            if (needsFetch) {
                if (clickValid) {

                    // Missing preferences fall back to 0 or empty strings, and these are still
                    // sent as query parameters.
                    int bid = prefs.getPrefs().getInt("bid", 0);
                    String bidE = prefs.getPrefs().getString("bid_e", "");
                    String gaid = prefs.getPrefs().getString("G_A_ID", "");
                    String mode = prefs.getPrefs().getString("mode", "");
                    packageName = context.getPackageName();

                    try {
                        // appendQueryParameter percent-encodes each value, so characters in ids or
                        // cookies cannot break the query string.
                        Uri.Builder b = new Uri.Builder()
                                .scheme("https")
                                .authority("analytics.acmeengage.example")
                                .path("mobile/api/fetch_click")
                                .appendQueryParameter("bid", String.valueOf(bid))
                                .appendQueryParameter("bid_e", bidE)
                                .appendQueryParameter("ga_id", gaid)
                                .appendQueryParameter("package", packageName)
                                .appendQueryParameter("mode", mode)
                                .appendQueryParameter("device", "1")
                                .appendQueryParameter("sdk_version", "5.4.9.3");

                        if (cookieData != null && !cookieData.isEmpty()) {
                            b.appendQueryParameter("cookieData", cookieData);
                        }

                        URL url = new URL(b.build().toString());

                        HttpFetcher fetcher = new HttpFetcher(context, url, 10_000, 15_000);
                        String resp = fetcher.downloadText();

                        String nv_anal_id = null;
                        // A reply that is not a JSON object throws here and is logged by the outer
                        // catch as Error3, so nothing is stored.
                        JSONObject jsonObject = new JSONObject(resp);
                        try {
                            // getString throws when Authentication is absent; the inner catch logs
                            // it and leaves nv_anal_id null. Any status other than "success" also
                            // leaves it null.
                            String authKey = jsonObject.getString("Authentication");
                            if (authKey != null && authKey.equals("success")) {
                                nv_anal_id = jsonObject.getString("nv_anal_id");
                            }
                        } catch (JSONException ex) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error2 = " + ex, 0);
                        }

                        // Only a successful lookup updates nv_anal_id and click_id_stored_time, so
                        // the fifteen-minute window counts from the last successful fetch.
                        if (nv_anal_id != null) {
                            prefs.putString("nv_anal_id", nv_anal_id);
                            prefs.putLong("click_id_stored_time", System.currentTimeMillis());
                        }
                    } catch (Exception ex) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error3 = " + ex, 0);
                    }
                }
            }

            // Reached whether the fetch ran, was skipped or failed with a caught exception.
            // EventTracker.loadParams waits for this flag when it has no click id.
            prefs.putBoolean("ClickIdCheck", true);
            return null;
        }
    }

}
