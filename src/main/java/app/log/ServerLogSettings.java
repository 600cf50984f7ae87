/*
 * Stores two server-log switches in preferences from a JSON settings object given to the
 * constructor. applyDeviceFilter sets the boolean device flag that LogSender.sendDeviceLog checks.
 * applyStatusFilter stores the status that VisitorLogger compares with "1" before forwarding logs.
 * Each method catches and logs its own exceptions, so a missing or malformed key leaves the
 * earlier preference value in place.
 */
package app.log;

import app.prefs.PlainPrefs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerLogSettings {
    public PlainPrefs prefs;
    public final JSONObject data;
    public final String tag = "NV-SLI";
   public ServerLogSettings(Context context, JSONObject logs){
        data = logs;
        prefs = new PlainPrefs(context);
    }

    /**
     * Apply the device object key
     */
    public void applyDeviceFilter(){
        try {
            boolean is_device_filter_applied = false;
            String android_id = prefs.getPrefs().getString("ANDROID_ID",null);

            JSONArray devices = data.getJSONArray("device_id");
            if(devices.length() > 0){
                for (int i = 0; i < devices.length(); i++){
                  // The flag ends true if any entry equals this device's stored ANDROID_ID. An
                  // empty array or a missing stored ID leaves it false.
                  if(devices.get(i).equals(android_id)){
                      is_device_filter_applied = true;
                  }
                }
            }

            if(prefs.getPrefs().contains("IsDeviceSpecificServerLogs")){
                prefs.removeKey("IsDeviceSpecificServerLogs");
            }

            prefs.putBoolean("IsDeviceSpecificServerLogs", is_device_filter_applied);
        }catch (Exception e){
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, tag, "Error2 = " + e, 0);
        }
   }

    /**
     * Apply the status code filter
     */
   public void applyStatusFilter(){
        try {
            if(data.has("status")){
                // The integer is stored as a string, so a status of 1 becomes "1", the only value
                // for which VisitorLogger forwards data to the server.
                String status = String.valueOf(data.getInt("status"));
                if(!status.isEmpty()){
                    if(prefs.getPrefs().contains("IsStopServerLogs")){
                        prefs.removeKey("IsStopServerLogs");
                    }

                    prefs.putString("IsStopServerLogs",status);
                }else{
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, tag, "Found Status = " + status + " for ServerLogs.", 2);
                }
            }else{
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, tag, "Found, Logs does not have data key.",2);
            }
        }catch (Exception e){
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, tag, "Error1 = " + e, 0);
        }
   }
}
