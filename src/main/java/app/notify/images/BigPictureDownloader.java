package app.notify.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.device.NvUtils;
import app.log.VisitorLogger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the large icon of a rich push from the first URL argument off the UI thread and hands the decoded bitmap, or
 * null when the download or decode fails, to the listener on the UI thread.
 */
public class BigPictureDownloader extends AsyncTask<String, Void, Bitmap> {

    public interface BigPictureListener {
        void onBigPictureDownloaded(Bitmap bitmap);
    }

    public final String logTag = "NV-BPD";
    public Context context;
    public BigPictureListener listener;

    public BigPictureDownloader(Context context, BigPictureListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new NvUtils(context).toUrl(params[0]).openConnection();
            connection.connect();
            InputStream in = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
            in.close();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        listener.onBigPictureDownloaded(bitmap);
    }
}
