/*
 * Looks up the device's advertising ID on a pool thread and stores it through PlainPrefs under the
 * key G_A_ID; fetchAdvertisingId only starts the task, which reads the outer context field.
 */
package app.ads;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import app.device.DeviceInfo;
import app.log.VisitorLogger;
import app.prefs.PlainPrefs;

public class AdvertisingIdCollector implements DeviceInfo {

    public final String tag;
    public Context context;

    public AdvertisingIdCollector(Context context) {
        tag = "NV-FGA";
        this.context = context;
    }

    public void fetchAdvertisingId() {
        FetchAdvertisingIdTask task = new FetchAdvertisingIdTask();
        // THREAD_POOL_EXECUTOR runs the task in parallel rather than queuing it behind other
        // AsyncTasks; the lookup must stay off the main thread.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class FetchAdvertisingIdTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                if (adInfo != null) {
                    String gAdId = adInfo.getId();
                    PlainPrefs prefs = new PlainPrefs(context);
                    prefs.putString("G_A_ID", gAdId);
                }
            } catch (final Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-FGA", "Error1 = " + e, 0);
            }
            return null;
        }
    }

}
