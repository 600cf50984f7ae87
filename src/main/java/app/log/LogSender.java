/*
 * Sends log entries to a server by adding identifying fields to the caller's JSON object and
 * handing it to an ErrorLogTask on AsyncTask's shared thread pool. sendDeviceLog sends only when
 * the stored "IsDeviceSpecificServerLogs" flag is true, which ServerLogSettings.applyDeviceFilter
 * sets. sendLog sends every time. Either method reports any exception through VisitorLogger at
 * ERROR level instead of throwing it.
 */
package app.log;

import app.network.ConfigReader;
import app.prefs.PlainPrefs;
import app.push.ErrorLogTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONObject;

public abstract class LogSender {

    /**
     * Helper to send error log to server when device specific server logs are enabled
     * @param data
     * @param Tag
     * @param context
     */
    public static void sendDeviceLog(JSONObject data, String Tag, Context context){
        try{
            PlainPrefs prefs = new PlainPrefs(context);
            boolean is_device_filter_applied = prefs.getPrefs().getBoolean("IsDeviceSpecificServerLogs", false);

            if(is_device_filter_applied){
                int bid = new ConfigReader(context).getBid();
                String androidID = prefs.getPrefs().getString("ANDROID_ID", null);
                data.put("BrandID",bid);
                data.put("Tag",Tag);
                data.put("AndroidID",androidID);

                ErrorLogTask task = new ErrorLogTask(context,data);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }catch (Exception e){
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, Tag, "Error1 = " + e,0);
        }
    }
    public static void sendLog(JSONObject data, String tag, String msg, Context context) {
        try{
            int business_id = new ConfigReader(context).getBid();
            // A config bid of 0 counts as unset, so the int stored under "bid" in a private
            // preferences file is used instead, itself defaulting to 0.
            if((context != null) && (business_id == 0)){
                SharedPreferences sharedPreferences = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
                business_id = sharedPreferences.getInt("bid",0);
            }

            data.put("BrandID",business_id);
            data.put("Tag",tag);
            data.put("Message",msg);

            ErrorLogTask task = new ErrorLogTask(context,data);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception e){
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, tag, "Error2 = " + e, 0);
        }
    }
}
