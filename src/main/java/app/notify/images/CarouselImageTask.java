/*
 * Downloads a notification's carousel images in the background and shows them one at a time in an
 * ImageView with next and previous buttons. onPreExecute reads the URL list from the entry at
 * position in details, and hides the whole carousel when that list is empty. loadImages downloads
 * and rounds each image and records, in urlIndexes, the URL position of every image it keeps.
 * showImages stores the images on the entry, shows the one at index and wires the buttons to move
 * index. Unless the nv_NC_stopSliderImagesClick resource is non-zero, a tap maps the shown image
 * back to its URL position and starts NVClickHandler with that position's target.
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
import android.widget.Button;
import android.widget.ImageView;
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

public class CarouselImageTask extends AsyncTask {
    /**
     * This is the whole list of entries; position selects this task's entry, and each use casts it
     * to NotificationsListDetails.
     */
    public ArrayList details;
    public ArrayList<Bitmap> bitmaps = null;
    /**
     * This list runs parallel to bitmaps: urlIndexes.get(k) is the URL position that the k-th
     * loaded image came from.
     */
    public ArrayList<Integer> urlIndexes = new ArrayList<>();
    public Context context;
    public HttpURLConnection connection = null;
    public ImageView imageView;
    public int position;
    public Button nextButton;
    public Button prevButton;
    /**
     * This is the position in the loaded bitmap list that is currently shown. Both button
     * listeners and the tap listener read and change this one field.
     */
    public int index = 0;
    /**
     * imageCount counts loaded bitmaps and is set in showImages. urlCount counts URLs and is set
     * in onPreExecute. The two differ whenever a download fails.
     */
    public int imageCount;
    public ArrayList imageUrls;
    public int urlCount;
    public ProgressBar progressBar;
    public RelativeLayout layout;
    public final String logTag = "NV-DC";
    public Bitmap firstBitmap;

    public CarouselImageTask(ImageView imageView, int position, Button nextButton, Button prevButton, ProgressBar progressBar, RelativeLayout layout, ArrayList details) {
        this.imageView = imageView;
        this.position = position;
        this.nextButton = nextButton;
        this.prevButton = prevButton;
        this.progressBar = progressBar;
        this.layout = layout;
        this.details = details;
    }

    public ArrayList loadImages(Void... params) {
        //Download each image and save it in bitmap.
        for (int i = 0; i < urlCount; i++) {
            String urlName = imageUrls.get(i).toString();
            URL url = new NvUtils(context).toUrl(urlName);
            try {
                connection = (HttpURLConnection) url
                        .openConnection();
                connection.connect();
                InputStream is = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                Bitmap roundedBitmap, bitmap = BitmapFactory.decodeStream(bis);
                roundedBitmap = new CircularBitmapHelper(context).makeCircular(bitmap);
                // Images that fail to download or decode are skipped, so list positions can fall
                // behind URL positions. With three URLs and the second failing, the images from
                // URLs 0 and 2 land at indices 0 and 1, and urlIndexes holds 0 and 2.
                if (roundedBitmap != null) {
                    bitmaps.add(roundedBitmap);
                    urlIndexes.add(i);
                }
                // This field holds whatever makeCircular returned for URL 0, which may be null. If
                // URL 0 throws before this line, the field is never set.
                if (i == 0)
                    firstBitmap = roundedBitmap;
            } catch (IOException e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
        // The list created in onPreExecute is returned and may be empty.
        return bitmaps;
    }

    @Override
    public Object doInBackground(Object[] params) {
        return loadImages((Void[]) params);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        try {
            // carouselImageUrls gives the image URLs. carouselTargets and carouselTargetValues at
            // the same index give the click target and parameter.
            imageUrls = ((NotificationsListDetails) details.get(position)).carouselImageUrls;
            urlCount = imageUrls.size();
            // With no URLs, the image, both buttons and the layout are hidden. The task still
            // runs: loadImages loops zero times, and showImages gets an empty list and logs the
            // download error.
            if (urlCount == 0) {
                imageView.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
            }
            // loadImages adds to this list, so it must exist before the background step. It is
            // only created when the lines above did not throw.
            bitmaps = new ArrayList<>();
            context = PushManager.getContext();
            // The carousel opens on the first image, so there is nothing to go back to yet.
            prevButton.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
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
        // A null or empty result means no image loaded. In that case only the error is logged, and
        // neither button nor tap listeners are set.
        if (bitmapArray != null && bitmapArray.size() != 0) {
            //Loading the image into imageView.
            try {
                ((NotificationsListDetails) details.get(position)).carouselBitmaps = bitmapArray;
                imageCount = ((NotificationsListDetails) details.get(position)).carouselBitmaps.size();
                // This keeps index inside 0..imageCount-1 when it equals the count; for example,
                // index 3 with 3 images becomes 2.
                if (index == imageCount)
                    index = index - 1;
                if (index == 0)
                    prevButton.setVisibility(View.INVISIBLE);
                Bitmap bmp = (Bitmap) ((NotificationsListDetails) details.get(position)).carouselBitmaps.get(index);
                imageView.setImageBitmap(bmp);
                // Next is shown even when only one image loaded. The first tap then leaves index
                // at 0, hides next and shows prev.
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    Bitmap bmp;

                    @Override
                    public void onClick(View v) {
                        // Tracing 3 images: a tap at 0 moves to 1, and a tap at 1 moves to 2,
                        // which equals imageCount-1, so next is hidden. The clamp keeps index at
                        // most imageCount-1.
                        if (index < imageCount) {
                            index++;
                            if (index >= imageCount - 1)
                                index = imageCount - 1;
                            if (index == imageCount - 1)
                                nextButton.setVisibility(View.INVISIBLE);
                            prevButton.setVisibility(View.VISIBLE);
                            bmp = (Bitmap) ((NotificationsListDetails) details.get(position)).carouselBitmaps.get(index);
                            imageView.setImageBitmap(bmp);
                        }
                    }
                });
                prevButton.setOnClickListener(new View.OnClickListener() {
                    Bitmap bmp;

                    @Override
                    public void onClick(View v) {
                        // Tracing back from 2: a tap moves to 1 and shows next; another moves to 0
                        // and hides prev. From 0, index would become -1 and is reset to 0.
                        if (index >= 0 && index < imageCount) {
                            nextButton.setVisibility(View.VISIBLE);
                            index--;
                            if (index == -1)
                                index = 0;
                            if (index == 0)
                                prevButton.setVisibility(View.INVISIBLE);
                            bmp = (Bitmap) ((NotificationsListDetails) details.get(position)).carouselBitmaps.get(index);
                            imageView.setImageBitmap(bmp);
                        }
                    }
                });
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
            }
            //Carousel Onclick Intent
            try {
                // The tap handler is attached only when the resource integer is 0. If context is
                // null because onPreExecute failed, the exception is caught and logged as Error7.
                if (context.getResources().getInteger(AppResources.integer.nv_NC_stopSliderImagesClick) == 0)
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String activityToLaunch, actionParam;
                            // Only the first three positions launch an action; any other index
                            // logs a warning. index is a position in the loaded bitmap list, and
                            // the target is read from carouselTargets and carouselTargetValues
                            // at its image's URL position.
                            if (urlIndexes.get(index) == 0) {
                                try {
                                    // Target and value are both read at URL position 0. A list
                                    // shorter than that position throws, which is logged rather
                                    // than launched.
                                    activityToLaunch = (String) ((NotificationsListDetails) details.get(position)).carouselTargets.get(0);
                                    actionParam = (String) ((NotificationsListDetails) details.get(position)).carouselTargetValues.get(0);
                                    // The third argument passes the URL position as text, which
                                    // sendClickIntent sends as actionType and callToAction.
                                    sendClickIntent(activityToLaunch, actionParam, "0");
                                } catch (Exception e) {
                                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
                                }
                            } else if (urlIndexes.get(index) == 1) {
                                try {
                                    activityToLaunch = (String) ((NotificationsListDetails) details.get(position)).carouselTargets.get(1);
                                    actionParam = (String) ((NotificationsListDetails) details.get(position)).carouselTargetValues.get(1);
                                    sendClickIntent(activityToLaunch, actionParam, "1");
                                } catch (Exception e) {
                                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
                                }
                            } else if (urlIndexes.get(index) == 2) {
                                try {
                                    activityToLaunch = (String) ((NotificationsListDetails) details.get(position)).carouselTargets.get(2);
                                    actionParam = (String) ((NotificationsListDetails) details.get(position)).carouselTargetValues.get(2);
                                    sendClickIntent(activityToLaunch, actionParam, "2");
                                } catch (Exception e) {
                                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
                                }
                            } else {
                                VisitorLogger.log(VisitorLogger.LogLevel.WARN, logTag, "Wrong Index", 0);
                            }
                        }
                    });
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error7 = " + e, 0);
            }
        } else {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error in Crousel Image Download.", 0);
        }
    }

    /**
     * Builds an intent for NVClickHandler from the entry's fields and starts it as an activity.
     * actionType is the image position as text, for example "1". All failures are logged, not
     * thrown.
     */
    public final void sendClickIntent(String activityToLaunch, String actionParam, String actionType) {
        try {
            Intent cl = new Intent(context, NVClickHandler.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
            // Activity, such as the one PushManager supplies.
            cl.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            cl.putExtra("activityToLaunch", actionParam);
            // A null actionParams on the entry throws here, and the outer catch logs it as Error9.
            cl.putExtra("actionParamsArray", ((NotificationsListDetails) details.get(position)).actionParams.toString());
            cl.putExtra("type", ((NotificationsListDetails) details.get(position)).type);
            cl.putExtra("actionExtra", ((NotificationsListDetails) details.get(position)).actionExtra);
            cl.putExtra("nid", ((NotificationsListDetails) details.get(position)).notificationId);
            // Both nid and sid carry the entry's notificationId.
            cl.putExtra("sid", ((NotificationsListDetails) details.get(position)).notificationId);
            cl.putExtra("isFromNC", true);
            cl.putExtra("sourceOfClick", "source-center");
            cl.putExtra("actionType", actionType);
            cl.putExtra("callToAction", actionType);
            cl.putExtra("tag", "tag");
            // This extra marks the intent as coming from the carousel. The slider task's intent
            // sets no mType.
            cl.putExtra("mType", "crousal");
            cl.putExtra("target", activityToLaunch);
            cl.putExtra("url", actionParam);
            cl.putExtra("statsType", "inbox_click");
            // The inner try logs a failed launch as Error8, separately from a failure while
            // building the intent (Error9).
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
