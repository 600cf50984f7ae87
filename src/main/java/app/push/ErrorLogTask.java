/*
 * Sends a JSON error report to a remote log endpoint off the main thread and logs whether the
 * server acknowledged it. As an AsyncTask, onPreExecute runs first and adds app_version and
 * sdk_version to the shared errorLog object. doInBackground then serialises that same object into
 * the query string of a GET request and parses the reply as JSON. onPostExecute receives that
 * JSON, or null after any failure, and checks it for a success marker.
 */
package app.push;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.device.DeviceInfo;
import app.device.NvUtils;
import app.log.VisitorLogger;

public class ErrorLogTask extends AsyncTask<Void, Void, JSONObject> implements DeviceInfo {
    public final String logTag = "NV-SLTS";
    public Context context;
    public JSONObject errorLog;

    public ErrorLogTask(Context context, JSONObject errorLog) {
        this.context = context;
        this.errorLog = errorLog;
    }

    /**
     * Returns the parsed reply, or null if building the URL, connecting, reading or parsing
     * throws; onPostExecute treats null as "nothing to report".
     */
    @Override
    public JSONObject doInBackground(Void... params) {
        JSONObject responseObj;
        HttpURLConnection urlConnection = null;
        try {
            // The whole error object goes in the "error" query parameter, which Uri.Builder
            // percent-encodes, so a large log makes a long URL.
            Uri.Builder builder = new Uri.Builder()
                    .scheme("https")
                    .authority("api.pushservice.example")
                    .path("brand/device_logs/show_log")
                    .appendQueryParameter("error", errorLog.toString());

            URL myurl = new URL(builder.build().toString());
            urlConnection = (HttpURLConnection) myurl.openConnection();
            // Timeouts are in milliseconds: 10 s to read, 15 s to connect.
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setConnectTimeout(15 * 1000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            InputStreamReader responseBodyReader= new InputStreamReader(urlConnection.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(responseBodyReader);
            StringBuilder response = new StringBuilder();
            String line;
            // Line breaks are dropped while joining, which JSON parsing does not need between
            // tokens.
            while((line = bufferedReader.readLine()) != null)
            {
                response.append(line);
            }
            bufferedReader.close();
            responseBodyReader.close();
            String responseText = response.toString();
            // A body that is not a JSON object throws here, and the catch below turns it into a
            // null result.
            responseObj = new JSONObject(responseText);
            return responseObj;
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error1 = "+e,2);
        } finally {
            // Runs on success and failure alike, so the connection is released even when reading
            // throws.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    @Override
    public void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        if (response!=null) {
            try {
                if (response.has("response")) {
                    String status = response.getString("response");
                    // Only the exact value "success" is logged; any other status is ignored
                    // silently.
                    if (status!=null && !status.isEmpty() && status.equals("success")) {
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Error successfully logged to server.",2);
                    }
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Error2 = "+e,2);
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // 0 means the version could not be read, and in that case app_version is left out below.
        int versionCode = 0;
        try {
            versionCode = new NvUtils(context).getVersionCode();
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Error4 = "+e,0);
        }

        try {
            // A null or empty log is not enriched, so an empty object is sent as it is.
            if (errorLog != null && errorLog.length()>0) {
                if (versionCode > 0) {
                    errorLog.put("app_version", versionCode);
                }
                // put replaces any sdk_version already in the log.
                errorLog.put("sdk_version", "5.4.9.3");
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Error3 = "+e,0);
        }
    }
}
