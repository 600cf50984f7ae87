/*
 * A process-wide singleton: getInstance reuses one object and refreshes its application context,
 * and the static fields share the current GIF push with other classes. showPush stops any running
 * animation, records the push, collects the frame URLs and starts FramesDownloadTask on the thread
 * pool. onPostExecute hands the bitmaps to startFrames on the main thread, which builds the
 * notification once and re-posts it from a main-looper Runnable with the next frame. Each tick
 * checks clearFlag, isNotificationActive and frames, so clearing any one of them ends the loop at
 * its next tick.
 */
package app.autostart;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.push.PushDismissListener;

import org.json.JSONArray;

import java.net.URL;
import java.util.ArrayList;

import app.log.VisitorLogger;
import app.network.HttpFetcher;
import app.push.action.NotificationActionHandler;

/**
 * Shows a GIF push (type 5). The frames are the "d" image URLs of the "crousel" array. They are
 * downloaded, then the notification is posted again with the next frame every
 * nv_gifAnimationDelay ms while it stays on screen. A tap (NVClickHandler clears clearFlag), the
 * Close action (PushDismissListener id 110) or a swipe (delete intent, id 113 -> handleDismiss)
 * stops the frames. With no frame downloaded it is shown as a standard push.
 */
public class GifPushNotifier {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    public static GifPushNotifier instance;
    /** TRUE while the GIF notification is shown. */
    public static Boolean isNotificationActive;
    public static NotificationManager notificationManager;
    public static String notificationTag;
    /**
     * Parsed from the payload's id string, so the id must be numeric; the notification is posted
     * under its string form.
     */
    public static int notificationId;
    /** The nid the GIF notification is posted under; NVClickHandler cancels it by this id. */
    public static int defaultId;
    /** True while frames may still be posted; a tap on the notification clears it. */
    public static boolean clearFlag;
    /** The push intent being shown. */
    public static Intent pendingData;

    public final String logTag = "NV-PD";
    public Context context;
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable frameRunner;
    public NotificationCompat.Builder builder;
    public Bitmap[] frames;
    public int frameIndex;
    public String message;

    public static GifPushNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new GifPushNotifier();
        }
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold an activity.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void showPush(final Intent intent, final NotificationPayload payload) {
        try {
            // A new GIF push first stops the frames of the previous one.
            stopFrames();
            pendingData = intent;
            notificationTag = payload.getTag();
            // A non-numeric id throws here, and the push is not shown at all (logged as Error1).
            notificationId = Integer.parseInt(payload.getNotificationId());
            defaultId = notificationId;
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            ArrayList<String> frameUrls = new ArrayList<>();
            if (!payload.getCarousel().isEmpty()) {
                JSONArray frameArray = new JSONArray(payload.getCarousel());
                for (int i = 0; i < frameArray.length(); i++) {
                    // Entries without a "d" string give "" and are skipped; a non-object entry
                    // throws and aborts the whole push.
                    String url = frameArray.getJSONObject(i).optString("d");
                    if (!url.isEmpty()) {
                        frameUrls.add(url);
                    }
                }
            }
            if (frameUrls.isEmpty()) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "GIF frames not found. So, displayed as Standard.", 0);
                new NotificationActionHandler(context).showNotification(intent);
                return;
            }
            // Downloads run off the main thread, and the order of the URL array is the frame
            // order.
            new FramesDownloadTask(intent, payload).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, frameUrls.toArray(new String[0]));
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }

    /**
     * The user swiped the GIF notification away: no more frames are posted.
     */
    public void handleDismiss() {
        isNotificationActive = Boolean.FALSE;
        clearFlag = false;
        stopFrames();
        // pendingData is dropped, so no push intent stays held after a swipe.
        pendingData = null;
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "GIF push dismissed.", 2);
    }

    public final void stopFrames() {
        if (frameRunner != null) {
            // removeCallbacks drops the queued next tick, and frames = null also stops a tick
            // already under way from posting.
            handler.removeCallbacks(frameRunner);
            frameRunner = null;
        }
        frames = null;
    }

    /**
     * Downloads the frames in order. Frames that fail are left out.
     */
    public class FramesDownloadTask extends AsyncTask<String, Void, ArrayList<Bitmap>> {
        public Intent intent;
        public NotificationPayload payload;

        public FramesDownloadTask(Intent intent, NotificationPayload payload) {
            this.intent = intent;
            this.payload = payload;
        }

        @Override
        public ArrayList<Bitmap> doInBackground(String... urls) {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            // Downloads run one after another, so total time is the sum over all frames. A null
            // bitmap or an exception drops only that frame, so the animation can have fewer frames
            // than URLs.
            for (String url : urls) {
                try {
                    Bitmap bitmap = new HttpFetcher(context, new URL(url)).downloadBitmap();
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                    }
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
                }
            }
            return bitmaps;
        }

        @Override
        public void onPostExecute(ArrayList<Bitmap> bitmaps) {
            // Runs on the main thread. Zero frames falls back to a standard push, the same as
            // having no URLs.
            if (bitmaps.isEmpty()) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "GIF frames not downloaded. So, displayed as Standard.", 0);
                new NotificationActionHandler(context).showNotification(intent);
                return;
            }
            startFrames(payload, intent, bitmaps.toArray(new Bitmap[0]));
        }
    }

    public final void startFrames(NotificationPayload payload, Intent intent, Bitmap[] gifFrames) {
        try {
            message = payload.getMessage();
            final NotificationActionHandler actionHandler = new NotificationActionHandler(context);
            // setOnlyAlertOnce keeps each re-post for a new frame from sounding or vibrating
            // again.
            builder = actionHandler.buildStandardNotification(payload, intent.getExtras()).setOnlyAlertOnce(true);
            // Request codes 110 and 113 differ, so the two PendingIntents don't overwrite each
            // other under FLAG_UPDATE_CURRENT.
            builder.addAction(0, "Close", dismissIntent(110));
            builder.setDeleteIntent(dismissIntent(113));

            frames = gifFrames;
            frameIndex = 0;
            isNotificationActive = Boolean.TRUE;
            // Both flags are set before the first post, because the runner returns at once while
            // either is off.
            clearFlag = true;
            final int frameDelay = context.getResources().getInteger(R.integer.nv_gifAnimationDelay);
            frameRunner = new Runnable() {
                @Override
                public void run() {
                    if (!clearFlag || !Boolean.TRUE.equals(isNotificationActive) || frames == null) {
                        return;
                    }
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(frames[frameIndex]);
                    if (message != null && !message.isEmpty()) {
                        style.setSummaryText(message);
                    }
                    builder.setStyle(style);
                    actionHandler.post(notificationManager, notificationTag, String.valueOf(notificationId), builder.build());
                    // Wraps around: with 3 frames the index runs 0, 1, 2, 0 and so on.
                    frameIndex = (frameIndex + 1) % frames.length;
                    // A single frame is posted once and never rescheduled.
                    if (frames.length > 1) {
                        handler.postDelayed(this, frameDelay);
                    }
                }
            };
            // The first frame goes out on the next main-loop turn, not after the delay.
            handler.post(frameRunner);
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
    }

    public final PendingIntent dismissIntent(int id) {
        Intent dismiss = new Intent(context, PushDismissListener.class);
        dismiss.putExtra("id", id);
        // Recent Android versions require a mutability flag on PendingIntents. The id extra tells
        // PushDismissListener which action fired.
        return PendingIntent.getService(context, id, dismiss, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
