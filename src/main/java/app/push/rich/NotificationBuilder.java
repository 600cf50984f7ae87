/*
 * Turns a push intent into one notification that shows a downloaded big image, both in a custom
 * layout and in a big-picture style, and then adds a large icon. handleIntent parses the extras
 * and stores the title, message, tag and id in fields. It also prepares the channel builder and
 * the static notification manager, and starts the big-image download. When the image arrives,
 * buildNotification fills the shared builder and posts it. loadIcon then sets the large icon on
 * that same builder and posts again under the same tag and id, which replaces the first version.
 * Within this class, posting starts only after a big image has downloaded and decoded.
 */
package app.push.rich;

import app.autostart.ChannelCreator;
import app.autostart.NotificationPayload;

import app.device.AppIconLoader;
import app.device.NvUtils;

import app.log.VisitorLogger;

import com.welmetix.welmetix.AppResources;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;

public class NotificationBuilder {

    public final String LOG_TAG = "NV-CRP1";
    public ChannelCreator builderFactory;
    public Notification notification;
    public Context context;
    /**
     * These are copied from the parsed payload in handleIntent. nid must hold a decimal integer,
     * because every post runs it through Integer.parseInt; a value such as "abc" throws, the error
     * is logged, and nothing is shown.
     */
    public String title, message, tag,nid;
    /**
     * Attached to error and info log entries so that they carry the notification id and the raw
     * extras. It is built in handleIntent even when parsing fails.
     */
    public JSONObject payload;
    /**
     * appIcon is loaded at the end of handleIntent and serves as the fallback large icon and the
     * icon in the custom layout; pushImage is set only after a successful download.
     */
    public Bitmap appIcon,pushImage;
    /**
     * Static, so every instance shares it. It is assigned in handleIntent, and buildNotification
     * and the default-icon path in loadIcon need that assignment to have happened first.
     */
    public static NotificationManager notificationManager;
    public NvUtils payloadParser;
    /**
     * One builder is shared by buildNotification, loadIcon and IconDownloadTask, so each later
     * post keeps the content, style and intent set by the earlier steps.
     */
    public NotificationCompat.Builder channelBuilder;
    public NotificationPayload pushData;

    public NotificationBuilder(Context context) {
        this.context = context;
        this.payloadParser=new NvUtils(context);
        builderFactory = new ChannelCreator();
    }

    public void handleIntent(Intent intent) {
        pushData = new NotificationPayload(context,intent);
        // The manager and builder below are set up whether or not parsing succeeds; only the field
        // copy and the download depend on the result.
        boolean parsed = pushData.parseExtras();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel;
        try {
            // getExtras() can return null, which makes getString throw; the catch then falls back
            // to an empty channel name.
            channel = intent.getExtras().getString("channel");
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error5 = " + e, 0);
            channel = "";
        }
        channelBuilder = builderFactory.buildNotification(context, channel, "");
        payload = new JSONObject();
        try {
            payload.put("PUSH-NID", pushData.getNotificationId());
            payload.put("Payload", payloadParser.bundleToString(intent.getExtras(), false));
        } catch (JSONException e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error6 = " + e, 0);
        }

        if (parsed) {
            nid = pushData.getNotificationId();
            message = pushData.getMessage();
            title = pushData.getTitle();
            tag=pushData.getTag();
            String url = pushData.getBigImageUrl();
            // "empty" marks a push with no big image. In that case no download starts, and nothing
            // in this class goes on to post a notification.
            if (!url.equals("empty"))
                new ImageDownloadTask(url).execute();
        } else {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "There was an Error in Parsing Push Data.", 0);
        }
        try {
            AppIconLoader appIconLoader = new AppIconLoader(context);
            // Loaded after the download task has been started. On failure appIcon stays null, and
            // that null would then reach setLargeIcon and the layout.
            appIcon = appIconLoader.loadAppIcon(context.getPackageManager(), context.getPackageName());
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error47 = " + e, 0);
        }
    }

    // Falls back to the app icon when the icon value is missing or not an image URL.
    public final void loadIcon(final String iconUrl) {
        // Posting to the main looper defers the work. When buildNotification runs on the main
        // thread, as it does from onPostExecute, this runnable runs only after the first version
        // has been posted.
        Handler h = new Handler(context.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Boolean loadDefaultIcon = Boolean.FALSE;
                if (iconUrl != null && !iconUrl.isEmpty()) {
                    if (iconUrl.endsWith(".jpg") || iconUrl.endsWith(".jpeg") || iconUrl.endsWith(".png")) {
                        // The download is asynchronous; its onPostExecute sets the large icon on
                        // the shared builder and posts again.
                        new IconDownloadTask(channelBuilder, notificationManager).execute(iconUrl);
                    } else {
                        VisitorLogger.logWithData(VisitorLogger.LogLevel.INFO, LOG_TAG, "Icon Value is not a URL.", 0, payload);
                        loadDefaultIcon = Boolean.TRUE;
                    }
                } else {
                    VisitorLogger.logWithData(VisitorLogger.LogLevel.INFO, LOG_TAG, "Icon Url is Null/Empty.", 0, payload);
                    loadDefaultIcon = Boolean.TRUE;
                }

                if (loadDefaultIcon == Boolean.TRUE) {
                    try {
                        // Building from the shared builder keeps the custom view, style and texts
                        // set by buildNotification, so this re-post changes only the large icon.
                        channelBuilder.setLargeIcon(appIcon);
                        notification = channelBuilder.build();

                        // Null or empty tags post without a tag. nid must parse as a decimal int;
                        // a failure is logged as Error7 and nothing is posted.
                        if (tag != null && !tag.equals("") && !tag.isEmpty()) {
                            notificationManager.notify(tag, Integer.parseInt(nid), notification);
                        } else {
                            notificationManager.notify(Integer.parseInt(nid), notification);
                        }
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error7 = " + e, 0);
                    }
                }
            }
        });
    }

    /**
     * Fetches the big image off the main thread and, once back on it, passes a non-null result to
     * buildNotification through onImageDownloaded.
     */
    public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        public Bitmap bitmap;
        /**
         * Kept as a field so that the finally block can disconnect it whether or not reading
         * succeeded.
         */
        public HttpURLConnection connection = null;
        public String url;

        public ImageDownloadTask(String url) {
            this.url = url;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE, LOG_TAG, "Image Downloading Start", 2);

        }

        @Override
        public Bitmap doInBackground(Void... params) {
            return downloadImage();
        }

        @Override
        public void onPostExecute(Bitmap result) {
            onImageDownloaded(result);
        }

        public Bitmap downloadImage() {
            try {
                URL url = payloadParser.toUrl(this.url);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream in = connection.getInputStream();
                // decodeStream returns null for data it can't decode, and onImageDownloaded treats
                // that exactly like a failed download.
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
            } catch (Exception e) {
                VisitorLogger.logWithData(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error1 = " + e, 0, payload);
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            // On any exception bitmap keeps its initial null, so the caller sees null rather than
            // an error.
            return bitmap;
        }

        public void onImageDownloaded(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, "Image Downloading finish.", 2);
                pushImage = result;
                // This is the only start of the build-and-post path. When the result is null,
                // nothing is shown for this push.
                buildNotification();
            }else
                VisitorLogger.logWithData(VisitorLogger.LogLevel.ERROR, LOG_TAG,"Downloaded Bitmap Image is NULL.", 2, payload);
        }
    }

    /**
     * Downloads the URL passed to execute and sets it as the large icon on the given builder, or
     * the app icon if the result is null. It then posts under the same tag and id, which replaces
     * the earlier version.
     */
    public class IconDownloadTask extends AsyncTask<String, Void, Bitmap> {
        public InputStream in = null;
        public Bitmap bitmap = null;
        public NotificationCompat.Builder builder;
        public NotificationManager notificationManager;

        public IconDownloadTask(NotificationCompat.Builder builder, NotificationManager notificationManager) {
            this.builder = builder;
            this.notificationManager = notificationManager;
        }

        @Override
        public Bitmap doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                in = url.openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error4 = " + e, 0);
            }
            // Null when the URL, the connection or decoding failed.
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            try {
                if (bitmap == null) {
                    VisitorLogger.logWithData(VisitorLogger.LogLevel.INFO, LOG_TAG, "Downloaded Icon is Null.", 0, payload);
                    builder.setLargeIcon(appIcon);
                } else {
                    builder.setLargeIcon(bitmap);
                }
                notification = builder.build();
                // This check is the same as in the other posting paths: a null or empty tag posts
                // without a tag.
                if (tag != null && !tag.isEmpty()) {
                    notificationManager.notify(tag, Integer.parseInt(nid), notification);
                } else {
                    notificationManager.notify(Integer.parseInt(nid), notification);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error3 = " + e, 0);
            }
        }
    }


    public final void buildNotification() {
        // Called first, but its work is queued on the main looper, so the icon step runs after
        // this method has built and posted the notification below.
        loadIcon(pushData.getIcon());
        try {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),AppResources.layout.nv_custom_sp_1);
            // The custom layout hides mainRL2 and shows the big image, title, message and app
            // icon.
            remoteViews.setViewVisibility(AppResources.id.mainRL2,View.GONE);
            remoteViews.setImageViewBitmap(AppResources.id.nv_pushImage, pushImage);
            remoteViews.setTextViewText(AppResources.id.nv_title, title);
            remoteViews.setTextViewText(AppResources.id.nv_msg, message);
            remoteViews.setImageViewBitmap(AppResources.id.appIcon, appIcon);
            // One pending intent, built for the "default" action, serves both for tapping the
            // custom layout and as the content intent.
            PendingIntent pendingIntent = pushData.buildPendingIntent("default",true);
            remoteViews.setOnClickPendingIntent(AppResources.id.mainPushLayout, pendingIntent);

            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
            // The expanded style reuses the same downloaded image, with the message as its summary
            // text.
            pictureStyle.bigPicture(pushImage).setSummaryText(message);
            channelBuilder.setCustomContentView(remoteViews)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(AppResources.drawable.sm_push_logo)
                    .setAutoCancel(true)
                    .setStyle(pictureStyle)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(builderFactory.getAccentColor(context));

            // First post; the icon step from loadIcon later replaces it under the same tag and id.
            notification = channelBuilder.build();
            if (tag != null && !tag.equals("") && !tag.isEmpty()) {
                notificationManager.notify(tag, Integer.parseInt(nid), notification);
            } else {
                notificationManager.notify(Integer.parseInt(nid), notification);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error2 = " + e, 0);
        }
    }

}
