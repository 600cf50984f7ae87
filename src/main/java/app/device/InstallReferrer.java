/*
 * Reads the Play install referrer once and keeps its install-begin and referrer-click times as a
 * JSON string in PlainPrefs under "nv_install_ref_detail". fetchReferrerData fills that entry
 * asynchronously, and getReferrerData reads it back. getInstallTime and getReferrerClickTime each
 * pull one field out of the string getReferrerData returns, falling back to 0. isFirstLaunch reads
 * a separate flag, which NvUtils.resetSdkData removes.
 */
package app.device;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.json.JSONObject;

import app.log.VisitorLogger;
import app.prefs.PlainPrefs;

public class InstallReferrer implements DeviceInfo{

    /**
     * Used for every preferences read and write here; getReferrerData checks it for null, the
     * other methods do not.
     */
    public Context context;

    public InstallReferrer(Context ctx) {
        this.context = ctx;
    }

    /**
     * Tag passed to every VisitorLogger call in this class.
     */
    public final String logTag = "NV-RU";

    /**
     * Asks Play's install referrer service and stores its install and click times (Unix seconds)
     * as "nv_install_ref_detail", the JSON getInstallTime and getReferrerClickTime read. Any other
     * answer stores nothing.
     */
    public void fetchReferrerData() {
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        // The listener runs after fetchReferrerData has already returned, so a read made straight
        // after the call can still find no stored entry.
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                try {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        ReferrerDetails details = client.getInstallReferrer();
                        JSONObject data = new JSONObject();
                        data.put("nv_app_install_time", details.getInstallBeginTimestampSeconds());
                        data.put("nv_ref_click_time", details.getReferrerClickTimestampSeconds());
                        new PlainPrefs(context).putString("nv_install_ref_detail", data.toString());
                    }
                    // Reached for every response code, so the connection is closed whether or not
                    // anything was stored.
                    client.endConnection();
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag,"Error = "+e,0);
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Returns the stored referrer JSON, or null when the context is null, the key is absent, its
     * value is null or empty, or reading throws; each of these cases is logged.
     */
    public String getReferrerData() {
        String referrerData = null;
        if (context != null) {
            try {
                PlainPrefs prefs = new PlainPrefs(context);

                if (prefs.getPrefs().contains("nv_install_ref_detail")){
                    String preValue = prefs.getPrefs().getString("nv_install_ref_detail", null);
                    if (preValue != null && !preValue.isEmpty()){
                        referrerData = preValue;
                    } else {
                        VisitorLogger.log(VisitorLogger.LogLevel.INFO,logTag,"Error = Stored Referrer Data is NULL/Empty in Preference.",2);
                    }
                } else {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO,logTag,"Error = No Referrer Data available in Preference.",2);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error = "+e,0);
            }
        } else {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag,"Error = Context found NULL.",0);
        }
        return referrerData;
    }

    /**
     * Parses the string from getReferrerData and returns its install time in seconds. Null, empty
     * or unparsable input, or a missing key, gives 0. Example: {"nv_app_install_time":1234}
     * returns 1234.
     */
    public long getInstallTime(String jsonString ) {
        long Install_app_time = 0;
        try {
            if (jsonString != null && !jsonString.isEmpty()) {
                JSONObject jsonObj = new JSONObject(jsonString);
                if (jsonObj.has("nv_app_install_time")) {
                    Install_app_time = jsonObj.getLong("nv_app_install_time");
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag,"Error = "+e,0);
        }
        return Install_app_time;
    }

    /**
     * Works like getInstallTime but reads "nv_ref_click_time", so 0 here also means no usable
     * data.
     */
    public long getReferrerClickTime(String jsonString) {
        long Referrer_click_time = 0;
        try {
            if (jsonString != null && !jsonString.isEmpty()) {
                JSONObject jsonObj = new JSONObject(jsonString);
                if (jsonObj.has("nv_ref_click_time")) {
                    Referrer_click_time = jsonObj.getLong("nv_ref_click_time");
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag,"Error = "+e,0);
        }
        return Referrer_click_time;
    }

    /**
     * Defaults to true while "isFirstLaunch" has never been written. This class never writes it,
     * and resetSdkData removes it, so after a reset it reads true again.
     */
    public boolean isFirstLaunch(){
        PlainPrefs prefs = new PlainPrefs(context);
        return prefs.getPrefs().getBoolean("isFirstLaunch", true);
    }
}
