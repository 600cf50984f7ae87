/*
 * Loads a notification's animation frames off the UI thread and plays them in a list row.
 * onPreExecute runs first on the UI thread: it reads the frame URLs from details, takes the
 * context from PushManager and creates the empty AnimationDrawable. loadFrames then fills that
 * drawable on the background thread. onPostExecute hands the result to showAnimation, which
 * attaches it to the view, starts it and wires a tap to pause or resume it. The fields carry state
 * between these steps, so they depend on AsyncTask calling them in that order.
 */
package app.notify.images;

import app.notify.api.PushManager;
import app.network.CircularBitmapHelper;
import app.log.VisitorLogger;
import app.device.NvUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welmetix.welmetix.center.NotificationsListDetails;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the frames in details.gifFrameUrls and passes each through makeCircular. It plays them
 * as an AnimationDrawable behind imageView, showing each frame for frameDuration milliseconds
 * (800).
 */
public class AnimationLoadTask extends AsyncTask {
    public NotificationsListDetails details;
    public Context context;
    public AnimationDrawable animation;
    public ArrayList imageUrls;
    public ImageView imageView;
    public int position;
    public HttpURLConnection connection = null;
    public ProgressBar progressBar;
    /**
     * imageCount stays 0 until onPreExecute sets it from the URL list, and loadFrames loops over
     * exactly that many URLs.
     */
    public int imageCount, frameDuration = 800;

    public AnimationLoadTask(ImageView imageView, int position, ProgressBar progressBar, NotificationsListDetails details) {
        this.imageView = imageView;
        this.position = position;
        this.progressBar = progressBar;
        this.details = details;
    }

    public AnimationDrawable loadFrames(Void... params) {
        //Download each image and add it as an animation frame.
        for (int i = 0; i < imageCount; i++) {
            String urlName = imageUrls.get(i).toString();
            URL url = new NvUtils(context).toUrl(urlName);
            try {
                connection = (HttpURLConnection) url
                        .openConnection();
                connection.connect();
                InputStream is = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // BitmapFactory.decodeStream returns null when the bytes are not a decodable
                // image, and that value is passed straight to makeCircular.
                Bitmap roundedBitmap, bitmap = BitmapFactory.decodeStream(bis);
                roundedBitmap = new CircularBitmapHelper(context).makeCircular(bitmap);
                // A frame whose rounded bitmap is null is left out, so the animation can end up
                // with fewer frames than URLs, or with none.
                if (roundedBitmap != null) {
                    animation.addFrame(new BitmapDrawable(roundedBitmap), frameDuration);
                }
            } catch (IOException e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            } finally {
                // Disconnecting in finally releases the frame's connection whether the read
                // succeeded or failed.
                if (connection != null)
                    connection.disconnect();
            }
        }
        // The drawable created in onPreExecute is returned even when no frame was added.
        return animation;
    }

    @Override
    public Object doInBackground(Object[] params) {
        return loadFrames((Void[]) params);
    }

    public final String logTag = "NV-DG";

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The background step needs this context for NvUtils and CircularBitmapHelper, so it must
        // be set here before doInBackground runs.
        context = PushManager.getContext();
        imageUrls = details.gifFrameUrls;
        imageCount = imageUrls.size();
        animation = new AnimationDrawable();
        // The bar stays visible for the whole download and is hidden again in showAnimation.
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostExecute(Object result) {
        showAnimation((AnimationDrawable) result);
    }

    public void showAnimation(AnimationDrawable animation) {
        super.onPostExecute(animation);
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);
        if (animation != null) {
            // Because the animation is the view's background, any image source set on the
            // ImageView draws on top of it.
            imageView.setBackgroundDrawable(animation);
            animation.start();
            details.playIconView.setVisibility(View.INVISIBLE);
            // Storing the drawable on the details entry is how the tap listener below reaches it.
            details.loadingAnimation = animation;
        } else
            details.gifView.setVisibility(View.INVISIBLE);
        // Tapping toggles playback: playIconView is visible while the animation is stopped and hidden
        // while it plays. This reads details.loadingAnimation, which is set only in the non-null
        // branch above.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (details.loadingAnimation.isRunning()) {
                    details.loadingAnimation.stop();
                    details.playIconView.setVisibility(View.VISIBLE);
                } else {
                    details.loadingAnimation.start();
                    details.playIconView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
