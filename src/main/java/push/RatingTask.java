/*
 * Runs one HTTP GET on a background thread through AsyncTask, then logs the status code on the
 * main thread. The caller passes the full URL as the first execute argument.
 */
package push;

import android.os.AsyncTask;

import app.log.VisitorLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Submits a rating in the background: a GET of the rating URL (the rating API with the star count
 * appended). The reply body is read and dropped; only the response code is logged.
 */
public class RatingTask extends AsyncTask<String, Void, Integer> {

    public final String logTag = "NV-RT";

    @Override
    public Integer doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            // For codes of 400 and above the body is on the error stream, and getInputStream would
            // throw for them.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                // The body is read to its end before disconnecting, so the whole reply is
                // consumed.
                while (in.read(buffer) != -1) {
                    // the reply is not used
                }
                in.close();
            }
            return code;
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            // -1 stands for a failure to connect or read. onPostExecute logs it like any other
            // response code.
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onPostExecute(Integer code) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Rating submitted, response code = " + code, 2);
    }
}
