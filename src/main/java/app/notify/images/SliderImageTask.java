/*
 * Downloads a notification's slider images in the background and pages through them in one
 * ImageView with previous and next controls. onPreExecute reads sliderImageUrls from the entry at
 * position, and hides the slider when that list is empty. loadImages downloads and rounds each
 * image, skipping failures. showImages stores the loaded bitmaps on the entry as sliderBitmaps,
 * shows the one at index and wires the controls. Unlike the carousel task, the controls here only
 * move index; they are not hidden as it reaches either end. Taps on the image open NVClickHandler
 * through sendClickIntent unless the nv_NC_stopSliderImagesClick resource is non-zero.
 */
package app.notify.images;

import app.notify.api.PushManager;
import app.network.CircularBitmapHelper;
import app.log.VisitorLogger;
import app.device.NvUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welmetix.welmetix.AppResources;
import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.internal.NVClickHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SliderImageTask extends AsyncTask {
    public Context context;
    /**
     * This is the whole list of entries; position picks the one this task reads and writes.
     */
    public ArrayList details;
    public ArrayList<Bitmap> bitmaps;
    /**
     * This list runs parallel to bitmaps: entry k is the URL position of the k-th loaded image,
     * and the tap listener uses it to find the click target.
     */
    public ArrayList<Integer> urlIndexes = new ArrayList<>();
    public ImageView imageView;
    /**
     * sliderCount is the number of loaded bitmaps and is set in showImages. imageCount is the
     * number of URLs and is set in onPreExecute.
     */
    public int position, sliderCount;
    public LinearLayout nextButton;
    public LinearLayout prevButton;
    /**
     * This is the shown position in the loaded bitmap list, shared by both control listeners and
     * the tap listener.
     */
    public int index = 0;
    public ArrayList imageUrls;
    public int imageCount;
    public ProgressBar progressBar;
    public RelativeLayout layout;
    public final String logTag = "NV-DSI";

    /**
     * The controls come in prev-then-next order, the reverse of CarouselImageTask's constructor.
     */
    public SliderImageTask(ImageView imageView, int position, LinearLayout prevButton, LinearLayout nextButton, ProgressBar progressBar, RelativeLayout layout, ArrayList details) {
        this.imageView = imageView;
        this.position = position;
        this.nextButton = nextButton;
        this.prevButton = prevButton;
        this.progressBar = progressBar;
        this.layout = layout;
        this.details = details;
    }

    @Override
    public Object doInBackground(Object[] params) {
        return loadImages((Void[]) params);
    }

    /**
     * Runs on the background thread and reads the fields set in onPreExecute. Failed images are
     * skipped, so bitmap positions can fall behind URL positions; urlIndexes keeps the URL
     * position of each loaded image.
     */
    public ArrayList loadImages(Void... params) {
        //Download each image and save it in bitmap.
        for (int i = 0; i < imageCount; i++) {
            String urlName = imageUrls.get(i).toString();
            URL url = new NvUtils(context).toUrl(urlName);
            // The connection is local to each pass, so finally disconnects only that pass's
            // connection.
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url
                        .openConnection();
                connection.connect();
                InputStream is = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                Bitmap roundedBitmap, bitmap = BitmapFactory.decodeStream(bis);
                roundedBitmap = new CircularBitmapHelper(context).makeCircular(bitmap);
                // For example, if the second of three URLs fails, bitmaps holds the images from
                // URLs 0 and 2, and urlIndexes holds 0 and 2.
                if (roundedBitmap != null) {
                    bitmaps.add(roundedBitmap);
                    urlIndexes.add(i);
                }
            } catch (IOException e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
        // The list from onPreExecute is returned even if empty.
        return bitmaps;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        try {
            // sliderImageUrls gives the image URLs. sliderTargets and sliderTargetValues at the same
            // index give the click target and parameter.
            imageUrls = ((NotificationsListDetails) details.get(position)).sliderImageUrls;
            imageCount = imageUrls.size();
            // An empty URL list hides the view, both controls and the layout. The later steps
            // still run and end in the download error log.
            if (imageCount == 0) {
                imageView.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
            }
            // loadImages appends to this list, so it must be created before the background step.
            // If the lines above throw, it is never created.
            bitmaps = new ArrayList<Bitmap>();
            context = PushManager.getContext();
        } catch (Exception e) {
            // A bad position, a failed cast or a missing URL list is logged here; the progress bar
            // is shown regardless.
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostExecute(Object bitmaps) {
        showImages((ArrayList) bitmaps);
    }

    public void showImages(final ArrayList bitmapArray) {
        super.onPostExecute(bitmapArray);
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);
        // Nothing is wired when no image loaded; only the error is logged.
        if (bitmapArray != null && bitmapArray.size() != 0) {
            //Loading the image into imageView.
            try {
                ((NotificationsListDetails) details.get(position)).sliderBitmaps = bitmapArray;
                sliderCount = ((NotificationsListDetails) details.get(position)).sliderBitmaps.size();
                // This pulls index back into range when it equals the count; for example, index 2
                // with 2 images becomes 1.
                if (index == sliderCount)
                    index = index - 1;
                Bitmap bmp = (Bitmap) ((NotificationsListDetails) details.get(position)).sliderBitmaps.get(index);
                imageView.setImageBitmap(bmp);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    Bitmap bmp;

                    @Override
                    public void onClick(View v) {
                        // Tracing 3 images: taps move index 0 to 1 to 2. A further tap raises it
                        // to 3, clamps it back to 2 and redraws the same image.
                        if (index < sliderCount) {
                            index++;
                            if (index >= sliderCount - 1)
                                index = sliderCount - 1;
                            bmp = (Bitmap) ((NotificationsListDetails) details.get(position)).sliderBitmaps.get(index);
                            imageView.setImageBitmap(bmp);
                        }
                    }
                });

                nextButton.setVisibility(View.VISIBLE);
                prevButton.setOnClickListener(new View.OnClickListener() {
                    Bitmap bmp;

                    @Override
                    public void onClick(View v) {
                        if (index >= 0 && index < sliderCount) {
                            // At index 0 a tap makes -1, which is reset to 0, so image 0 is
                            // redrawn.
                            index--;
                            if (index == -1)
                                index = 0;
                            bmp = (Bitmap) ((NotificationsListDetails) details.get(position)).sliderBitmaps.get(index);
                            imageView.setImageBitmap(bmp);
                        }
                    }
                });
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
            }

            //Slider OnClick Intent
            try {
                // The tap handler is attached only when the resource integer is 0. A null context
                // here is caught and logged as Error7.
                if (context.getResources().getInteger(AppResources.integer.nv_NC_stopSliderImagesClick) == 0)
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String activityToLaunch, actionParam;
                            // Only URL positions 0 to 2 launch an action; any other is ignored
                            // without logging. The image at index came from URL urlIndexes(index).
                            if (urlIndexes.get(index) == 0) {
                                try {
                                    // Both values are read at URL position 0, and a short list
                                    // throws and is logged. Positions above 2 reach none of these
                                    // branches.
                                    activityToLaunch = (String) ((NotificationsListDetails) details.get(position)).sliderTargets.get(0);
                                    actionParam = (String) ((NotificationsListDetails) details.get(position)).sliderTargetValues.get(0);
                                    sendClickIntent(activityToLaunch, actionParam, "0");
                                } catch (Exception e) {
                                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
                                }
                            } else if (urlIndexes.get(index) == 1) {
                                try {
                                    activityToLaunch = (String) ((NotificationsListDetails) details.get(position)).sliderTargets.get(1);
                                    actionParam = (String) ((NotificationsListDetails) details.get(position)).sliderTargetValues.get(1);
                                    sendClickIntent(activityToLaunch, actionParam, "1");
                                } catch (Exception e) {
                                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
                                }
                            } else if (urlIndexes.get(index) == 2) {
                                try {
                                    activityToLaunch = (String) ((NotificationsListDetails) details.get(position)).sliderTargets.get(2);
                                    actionParam = (String) ((NotificationsListDetails) details.get(position)).sliderTargetValues.get(2);
                                    sendClickIntent(activityToLaunch, actionParam, "2");
                                } catch (Exception e) {
                                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
                                }
                            }
                        }
                    });
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error7 = " + e, 0);
            }
        } else {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error in Slider Image Download", 0);
        }
    }

    /**
     * Builds the same NVClickHandler intent as the carousel task but without the mType extra, and
     * starts it. Failures are logged, not thrown.
     */
    public final void sendClickIntent(String activityToLaunch, String actionParam, String actionType) {
        try {
            Intent cl = new Intent(context, NVClickHandler.class);
            // FLAG_ACTIVITY_NEW_TASK is what allows starting an activity from a context that is
            // not an Activity.
            cl.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            cl.putExtra("activityToLaunch", actionParam);
            // A null actionParams on the entry throws here and is logged as Error9.
            cl.putExtra("actionParamsArray", ((NotificationsListDetails) details.get(position)).actionParams.toString());
            cl.putExtra("type", ((NotificationsListDetails) details.get(position)).type);
            cl.putExtra("actionExtra", ((NotificationsListDetails) details.get(position)).actionExtra);
            cl.putExtra("nid", ((NotificationsListDetails) details.get(position)).notificationId);
            cl.putExtra("sid", ((NotificationsListDetails) details.get(position)).notificationId);
            cl.putExtra("isFromNC", true);
            cl.putExtra("sourceOfClick", "source-center");
            // actionType and callToAction both receive the URL position text, for example "2".
            cl.putExtra("actionType", actionType);
            cl.putExtra("callToAction", actionType);
            cl.putExtra("tag", "tag");
            cl.putExtra("target", activityToLaunch);
            cl.putExtra("url", actionParam);
            cl.putExtra("statsType", "inbox_click");
            // The inner try logs a failed launch as Error8, separately from failures while the
            // extras are built.
            try {
                context.startActivity(cl);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error9 = " + e, 0);
        }
    }
}
