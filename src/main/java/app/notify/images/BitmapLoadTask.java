/*
 * Fetches one image from the first URL argument on a background thread and passes the decoded
 * Bitmap to a BitmapCallback on the UI thread. A failed fetch is logged, and the callback then
 * receives null.
 */
package app.notify.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.callbacks.BitmapCallback;
import app.log.VisitorLogger;

import java.net.URL;

public class BitmapLoadTask extends AsyncTask {

    public Bitmap bitmap;
    public BitmapCallback listener;

    public BitmapLoadTask(BitmapCallback listener) {
        this.listener = listener;
    }

    public Bitmap loadBitmap(String... params) {
        String url = params[0];
        try {
            // Any exception, including a bad URL or a failed read, is caught below. decodeStream
            // returns null for bytes it cannot decode.
            bitmap = BitmapFactory.decodeStream(new URL(url).openStream());
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-BIT", "Error1 = " + e, 0);
        }
        publishProgress();
        return bitmap;
    }

    public void notifyListener(Bitmap result) {
        // This runs from onPostExecute, so the listener is always called on the UI thread.
        listener.onBitmapLoaded(result);
    }

    @Override
    public Object doInBackground(Object[] params) {
        return loadBitmap((String[]) params);
    }

    @Override
    public void onPostExecute(Object bitmap) {
        notifyListener((Bitmap) bitmap);
    }


}
