/*
 * Performs blocking HTTP requests against one stored URL, returning the body either as a single
 * string or as a decoded bitmap. Both methods first check for a null URL and then ask NetworkUtils
 * whether any network is connected, returning null without a request in either case; failures are
 * logged and also produce null. Because they block, they must not run on the main thread.
 */
package app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.log.VisitorLogger;

/**
 * Synchronous HTTP fetcher. Reads the response body of a GET request as a
 * string, or decodes it as a bitmap.
 */
public class HttpFetcher {

    public final String logTag = "NV-HC";

    public Context context;
    public URL url;
    /**
     * Milliseconds; left at 0 by the two-argument constructor, which HttpURLConnection treats as
     * no timeout.
     */
    public int connectTimeout;
    public int readTimeout;

    public HttpFetcher(Context ctx, URL url) {
        this.context = ctx;
        this.url = url;
    }

    /**
     * Note the order: the read timeout comes before the connect timeout in the parameter list.
     */
    public HttpFetcher(Context ctx, URL url, int readTimeoutMs, int connectTimeoutMs) {
        this.context = ctx;
        this.url = url;
        this.connectTimeout = connectTimeoutMs;
        this.readTimeout = readTimeoutMs;
    }

    public String downloadText() {
        if (url == null) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found URL NULL.", 0);
            return null;
        }
        if (!NetworkUtils.isNetworkConnected(context)) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "*****Device is OFFLINE*****", 0);
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            BufferedReader buf = new BufferedReader(in);
            StringBuilder sb = new StringBuilder();
            String chunk;
            // readLine drops line terminators, so a multi-line body comes back joined with no
            // newlines, e.g. "a\nb" becomes "ab".
            while ((chunk = buf.readLine()) != null) {
                sb.append(chunk);
            }
            buf.close();
            in.close();
            // A status of 400 or higher makes getInputStream throw, so such responses end in the
            // catch and return null.
            return sb.toString();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            return null;
        }
    }

    public Bitmap downloadBitmap() {
        if (url == null) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found URL NULL..", 0);
            return null;
        }
        if (!NetworkUtils.isNetworkConnected(context)) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "*****Device is OFFLINE*****", 0);
            return null;
        }
        Bitmap bitmap = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);

            // No request method is set, so HttpURLConnection uses its default GET.
            conn.connect();
            InputStream in = conn.getInputStream();

            BufferedInputStream buf = new BufferedInputStream(in);
            // decodeStream returns null for data that is not an image, and that null is returned
            // without logging.
            bitmap = BitmapFactory.decodeStream(buf);

            in.close();
            buf.close();

        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
        return bitmap;
    }
}
