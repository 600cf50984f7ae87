/*
 * Shows a push notification as a live countdown and later replaces it with an ordinary push.
 * onPushReceived parses the intent, derives the countdown inputs, copies texts, colors, buttons
 * and the header choice into fields, then starts ImageDownloadTask. When the download ends, on the
 * main thread, the bitmap lands in bigImage and buildNotification fills a collapsed and an
 * expanded RemoteViews, posts them and calls scheduleReplacement. That schedules a check just
 * before the countdown runs out and, if the notification is still showing, re-renders the intent
 * through the shared TaskExecutor. The steps share state only through instance fields, so the
 * order onPushReceived, download, build must hold.
 */
package push.timer;

import app.autostart.ChannelCreator;
import app.autostart.NotificationPayload;
import app.device.AppIconLoader;
import app.device.NvUtils;
import app.log.VisitorLogger;
import app.push.rich.RichPushHandler;
import app.push.action.NotificationActionHandler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.RemoteViews;

import com.welmetix.welmetix.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import androidx.core.app.NotificationCompat;

public class TimerPushNotifier {
    public Bitmap bigImage;
    /**
     * Static, so whichever instance last ran onPushReceived sets it for all instances;
     * buildNotification uses it, and it is null before any push has arrived.
     */
    public static NotificationManager notificationManager;
    public Intent intent;
    public final String logTag = "NV-CTP";
    public Context context;
    public NotificationPayload pushData;
    public ChannelCreator styleHelper;
    public NvUtils urlConnector;
    public int notificationId;
    /**
     * Threshold in seconds from the payload, or -1 when the payload has none; a value of 10 or
     * more takes priority as the countdown length in buildNotification.
     */
    public int threshold;
    /**
     * Seconds from now until the end time in the payload, -1 when it carries no "$D_" marker, and
     * negative when the end time has already passed.
     */
    public int timerEnd;
    public String title;
    public String message;
    public String subtitle;
    public NotificationCompat.Builder notificationBuilder;
    public AppIconLoader colorResolver;
    public String backgroundColor;
    public String titleColor;
    public String messageColor;
    /**
     * Raw "showHeader" extra: "yes" shows the metadata row, any other non-empty text hides it, and
     * null or empty defers to an integer resource.
     */
    public String headerSetting;
    public boolean showHeader = true;
    public String notificationTag;
    public String pushTitle;
    public String pushMessage;
    public String cta1Text;
    public String cta1Url;
    public String cta2Text;
    public String cta2Url;
    public TaskExecutor taskExecutor;

    /**
     * Only builds helpers and takes the shared executor; the intent, payload, builder and
     * notification manager stay unset until onPushReceived runs.
     */
    public TimerPushNotifier(Context context) {
        this.context = context;
        urlConnector = new NvUtils(context);
        colorResolver = new AppIconLoader(context);
        styleHelper = new ChannelCreator();
        taskExecutor = TaskExecutor.getInstance();
    }

    /**
     * Takes the epoch seconds after the first "$D_" and subtracts the current epoch seconds. For
     * example, "x$D_1000100" at 1000000 gives 100. Without "$D_" the result is -1. Non-numeric
     * text throws NumberFormatException.
     */
    public final int secondsUntil(String endTime) {
        String timer = "-1";
        // When nothing follows the marker, as in "abc$D_", split drops the trailing empty piece
        // and split[1] throws ArrayIndexOutOfBoundsException; with several markers, as in
        // "a$D_5$D_9", only "5" is read.
        if (endTime != null && !endTime.isEmpty() && endTime.contains("$D_")) {
            String split[] = endTime.split("\\$D_");
            timer = split[1];
        }

        // An end time already past gives a negative count, for example "x$D_999900" at 1000000
        // gives -100, which onPushReceived lets through and buildNotification rejects as below 10
        // unless a threshold of 10 or more is set.
        return timer.equals("-1") ? -1 : (int) (Long.parseLong(timer) - (System.currentTimeMillis() / 1000));
    }

    /**
     * Null or empty text becomes -1; anything else must parse as an int, for example "30" gives
     * 30, or the NumberFormatException propagates out of onPushReceived.
     */
    public final int parseThreshold(String threshold) {
        if (threshold == null || threshold.isEmpty()) {
            threshold = "-1";
        }

        return Integer.parseInt(threshold);
    }

    /**
     * Relies on onPushReceived having set the payload, builder, intent and notification manager.
     * An exception is logged and ends the remaining steps, so a failure before notify posts
     * nothing and schedules no replacement.
     */
    public final void buildNotification() {
        try {
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.nv_timer_push_coll);
            RemoteViews contentViewBig = new RemoteViews(context.getPackageName(), R.layout.nv_timer_push_exp);

            int currentTime;
            // A threshold of 10 seconds or more is the countdown length outright; otherwise
            // timerEnd is used. For example threshold 30 with timerEnd 500 counts 30 seconds,
            // while threshold -1 with timerEnd 8 stops here.
            if (threshold == -1 || threshold < 10) {
                currentTime = timerEnd;

                if (currentTime < 10) {
                    VisitorLogger.log(VisitorLogger.LogLevel.DEBUG, logTag, "Not rendering notification as Timer as Timer End value lesser than threshold (10 seconds) from current time: " + timerEnd, 0);
                    // Below 10 seconds the saved intent goes to
                    // NotificationActionHandler.showNotification instead, so no countdown is built
                    // and no replacement is scheduled.
                    new NotificationActionHandler(context).showNotification(intent);
                    return;
                }
            } else {//if threshold value is found
                currentTime = threshold;
            }

            // Milliseconds with one second added, so 30 seconds gives 31000. The same value sets
            // the chronometer base, the notification timeout and the replacement delay. Above
            // 2147482 seconds the result no longer fits in an int and wraps.
            int updateTime = currentTime * 1000;
            updateTime += 1000;

            // From Android 12 (API 31) on, the header choice is forced to "no", so the metadata
            // row is always hidden there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                headerSetting = "no";
            }

            if (headerSetting != null && !headerSetting.isEmpty()) {
                if (headerSetting.equals("yes")) {
                    showHeader = true;
                } else {
                    showHeader = false;
                    contentViewBig.setViewVisibility(R.id.metadata, View.GONE);
                    contentView.setViewVisibility(R.id.metadata, View.GONE);
                }
            }else{
                // With no extra, an optional integer resource named nvShowHeaderCustomNotif
                // decides: 0 hides the metadata row, while any other value or a missing resource
                // (id 0) keeps it.
                int nvShowHeaderCustomNotif = context.getResources().getIdentifier("nvShowHeaderCustomNotif", "integer",context.getPackageName());
                if(nvShowHeaderCustomNotif != 0){
                    int showHeaderParam = context.getResources().getInteger(nvShowHeaderCustomNotif);
                    if(showHeaderParam==1){
                        showHeader = true;
                    }else if(showHeaderParam==0){
                        showHeader = false;
                        contentViewBig.setViewVisibility(R.id.metadata, View.GONE);
                        contentView.setViewVisibility(R.id.metadata, View.GONE);
                    }else{
                        showHeader = true;
                    }
                }else{
                    showHeader = true;
                }
            }

            contentView.setTextViewText(R.id.title, title);
            contentViewBig.setTextViewText(R.id.title, title);

            //text override start
            contentView.setTextViewText(R.id.msg2, message);

            Bitmap smallIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.sm_push_logo);
            contentView.setImageViewBitmap(R.id.small_icon, smallIcon);
            contentViewBig.setImageViewBitmap(R.id.small_icon, smallIcon);

            contentView.setTextViewText(R.id.subtitle, subtitle);
            contentViewBig.setTextViewText(R.id.subtitle, subtitle);

            if(subtitle==null || subtitle.isEmpty()) {
                contentView.setViewVisibility(R.id.sep_subtitle, View.GONE);
                contentViewBig.setViewVisibility(R.id.sep_subtitle, View.GONE);
            }
            //text override end

            contentView.setChronometer(R.id.chronometer, SystemClock.elapsedRealtime() + updateTime, null, true);
            contentViewBig.setChronometer(R.id.chronometer, SystemClock.elapsedRealtime() + updateTime, null, true);
            contentView.setChronometerCountDown(R.id.chronometer, true);
            contentViewBig.setChronometerCountDown(R.id.chronometer, true);

            // With an image, the expanded view shows it and puts the message in msgS; without one,
            // the image is hidden and the message goes to msg. Exactly one of the two message
            // views stays visible.
            if (bigImage != null) {
                contentViewBig.setViewVisibility(R.id.big_image, View.VISIBLE);
                contentViewBig.setImageViewBitmap(R.id.big_image, bigImage);
                contentViewBig.setTextViewText(R.id.msgS, message);
                contentViewBig.setViewVisibility(R.id.msg, View.GONE);
            } else {
                contentViewBig.setViewVisibility(R.id.big_image, View.GONE);
                contentViewBig.setTextViewText(R.id.msg, message);
                contentViewBig.setViewVisibility(R.id.msgS, View.GONE);
            }

            // The app name comes from the application label, then from a string resource named
            // app_name, and is otherwise an empty string.
            int labelRes = context.getApplicationInfo().labelRes;
            if (labelRes != 0) {
                String appName = context.getString(labelRes);
                contentView.setTextViewText(R.id.app_name, appName);
                contentViewBig.setTextViewText(R.id.app_name, appName);
            } else {
                int nameRes = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
                if (nameRes != 0) {
                    String appName2 = context.getResources().getString(nameRes);
                    if (!appName2.isEmpty()) {
                        contentView.setTextViewText(R.id.app_name, appName2);
                        contentViewBig.setTextViewText(R.id.app_name, appName2);
                    } else {
                        contentView.setTextViewText(R.id.app_name, "");
                        contentViewBig.setTextViewText(R.id.app_name, "");
                    }
                } else {
                    contentView.setTextViewText(R.id.app_name, "");
                    contentViewBig.setTextViewText(R.id.app_name, "");
                }
            }

            // 12-hour clock with zero-padded minutes. For example, 13:05 becomes "1:05 PM", 12:30
            // becomes "12:30 PM" and 0:30 becomes "12:30 AM".
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            String ampm = "AM";
            if (hour >= 12) {
                ampm = "PM";
                hour -= 12;
                if (hour == 0) {
                    hour = 12;
                }
            } else if (hour == 0) {
                hour = 12;
            }

            int min = calendar.get(Calendar.MINUTE);
            String finalTime = "";
            if (min < 10) {
                finalTime = hour + ":" + "0" + min + " " + ampm;
            } else {
                finalTime = hour + ":" + min + " " + ampm;
            }
            contentView.setTextViewText(R.id.timestamp, finalTime);
            contentViewBig.setTextViewText(R.id.timestamp, finalTime);

            // set color for title and message
            setTitleColor(contentView, titleColor);
            setMessageColor(contentView, messageColor);
            // set color for title and message
            setTitleColor(contentViewBig, titleColor);
            setMessageColor(contentViewBig, messageColor);

            setSmallBackgroundColor(contentView, backgroundColor);
            setBigBackgroundColor(contentViewBig, backgroundColor);

            // The "default" action intent serves both taps on the whole layout and the builder's
            // content intent.
            PendingIntent pendingIntent = pushData.buildPendingIntent("default", true);
            contentView.setOnClickPendingIntent(R.id.mainPushLayout, pendingIntent);
            contentViewBig.setOnClickPendingIntent(R.id.mainPushLayout, pendingIntent);

            //Add ctas in custom view
            if (cta1Text != null && !cta1Text.isEmpty() && cta1Url != null && !cta1Url.isEmpty()) {
                contentViewBig.setViewVisibility(R.id.cta1, View.VISIBLE);
                contentViewBig.setTextViewText(R.id.cta1, cta1Text);
                setButtonTextColor(contentViewBig,styleHelper.getAccentColor(context), R.id.cta1);
                PendingIntent ctaPendingIntent = pushData.buildPendingIntent("button1", true);
                contentViewBig.setOnClickPendingIntent(R.id.cta1, ctaPendingIntent);
            }else{
                contentViewBig.setViewVisibility(R.id.cta1,View.GONE);
            }
            if (cta2Text != null && cta2Url != null && !cta2Text.isEmpty() && !cta2Url.isEmpty()) {
                contentViewBig.setViewVisibility(R.id.cta2, View.VISIBLE);
                setButtonTextColor(contentViewBig,styleHelper.getAccentColor(context), R.id.cta2);
                contentViewBig.setTextViewText(R.id.cta2, cta2Text);
                PendingIntent ctaPendingIntent = pushData.buildPendingIntent("button2", true);
                contentViewBig.setOnClickPendingIntent(R.id.cta2, ctaPendingIntent);
            }else{
                contentViewBig.setViewVisibility(R.id.cta2,View.GONE);
            }

            // Only when all four button fields are empty and an image exists does the expanded
            // view drop bottomLayout and show the image full size in big_image_full.
            if (cta1Text == null || cta1Text.isEmpty()) {
                if (cta1Url == null || cta1Url.isEmpty()) {
                    if (cta2Text == null || cta2Text.isEmpty()) {
                        if (cta2Url == null || cta2Url.isEmpty()) {
                            if (bigImage != null) {//means no cta&link is present
                                contentViewBig.setViewVisibility(R.id.bottomLayout, View.GONE);
                                contentViewBig.setViewVisibility(R.id.big_image_full, View.VISIBLE);
                                contentViewBig.setImageViewBitmap(R.id.big_image_full, bigImage);
                            }
                        }
                    }
                }
            }

            // The system cancels the notification after updateTime ms, the moment the countdown
            // reaches zero, which is why scheduleReplacement checks 100 ms earlier while it is
            // still active.
            notificationBuilder.setCustomContentView(contentView)
                    .setCustomBigContentView(contentViewBig)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setColor(styleHelper.getAccentColor(context))
                    .setTimeoutAfter(updateTime);

            // Below Android 12 the builder also turns on its own chronometer.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                notificationBuilder
                        .setUsesChronometer(true);
            }

            // Setting Subtitle
            if (subtitle != null && !subtitle.isEmpty()) {
                notificationBuilder.setSubText(subtitle);
            }

            Notification notification = notificationBuilder.build();

            // With a tag, the notification is keyed by tag and id together, so it replaces or is
            // replaced only by one posted with the same pair.
            if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {//if push tag is present then display notification with tag
                notificationManager.notify(notificationTag, notificationId, notification);
            } else {
                notificationManager.notify(notificationId, notification);
            }
            // Reached only after notify has succeeded.
            scheduleReplacement(updateTime);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
    }

    /**
     * Matches on id alone, ignoring any tag, across this app's currently showing notifications;
     * returns false when none match.
     */
    public boolean isNotificationActive(Context context, int nId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : activeNotifications) {
            if (notification.getId() == nId) {
                return true;
            }
        }

        return false;
    }


    /**
     * Downloads the big image off the main thread; AsyncTask then hands the bitmap, or null, to
     * onImageDownloaded on the main thread, so buildNotification runs there too.
     */
    public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        public HttpURLConnection connection = null;
        public String imageUrl;
        public Bitmap downloadedBitmap;

        public ImageDownloadTask(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        /**
         * Any failure, from building the URL to reading the stream, is logged and leaves the
         * result null, and decodeStream also gives null for data that is not an image. The
         * connection is closed in every case.
         */
        public Bitmap downloadImage(Void... params) {
            try {
                URL nvUrl = urlConnector.toUrl(imageUrl);
                connection = (HttpURLConnection) nvUrl.openConnection();
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                BufferedInputStream buffer = new BufferedInputStream(inputStream);
                downloadedBitmap = BitmapFactory.decodeStream(buffer);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            } finally {
                if (connection != null) connection.disconnect();
            }

            return downloadedBitmap;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE, logTag, "Image Downloading Start", 2);
        }

        /**
         * A null bitmap clears bigImage, so the countdown is built without an image and the later
         * replacement takes the simple-push path.
         */
        public void onImageDownloaded(Bitmap downloadedBitmap) {
            super.onPostExecute(downloadedBitmap);
            if (downloadedBitmap != null) {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Image Downloading finish.", 2);
                bigImage = downloadedBitmap;
            } else {
                bigImage = null;
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "NULL Bitmap Image going for simple push.", 2);
            }

            buildNotification();
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            return downloadImage(params);
        }

        @Override
        public void onPostExecute(Bitmap result) {
            onImageDownloaded(result);
        }

    }

    /**
     * Saves the intent for the fallback and the replacement, then fills the fields
     * buildNotification reads. Nothing is shown when parsing fails or when neither a threshold nor
     * an end marker is present.
     */
    public void onPushReceived(Intent pushIntent) {
        intent = pushIntent;
        pushData = new NotificationPayload(context, pushIntent);
        boolean isParsed = pushData.parseExtras();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (isParsed) {
            // The notification id must parse as an int. Otherwise the NumberFormatException escapes
            // this method.
            notificationId = Integer.parseInt(pushData.getNotificationId());
            threshold = parseThreshold(pushData.getTimerThreshold());
            timerEnd = secondsUntil(pushData.getTimerEnd());

            // Both must be -1 to stop here: with only one given, for example threshold 30 and no
            // end marker, the push goes on to the download and build.
            if (threshold == -1 && timerEnd == -1) {
                VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE, logTag, "Timer Threshold or End time not defined. Not showing notification for NID-> " + notificationId, 1);
            } else {
                message = pushData.getMessage();
                title = pushData.getTitle();
                notificationTag = pushData.getTag();
                subtitle = pushData.getSummary();
                notificationBuilder = styleHelper.buildNotification(context, pushData.getChannelId(), "");
                // Load all the notification params here.
                backgroundColor = pushData.getBackgroundColor();
                titleColor = pushData.getTitleColor();
                messageColor = pushData.getMessageColor();
                // The alternate title and message are held for scheduleReplacement, which writes
                // them into the saved intent.
                pushTitle = pushData.getAltTitle();
                pushMessage = pushData.getAltMessage();
                cta1Text = pushData.getButtonOneTitle();
                cta1Url = pushData.getButtonOneUrl();
                cta2Text = pushData.getButtonTwoTitle();
                cta2Url = pushData.getButtonTwoUrl();

                try {
                    // A missing extra leaves null, which sends buildNotification to the resource
                    // fallback.
                    headerSetting = pushIntent.getStringExtra("showHeader");
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error = " + e, 0);
                }

                // The notification is built only once this task finishes, whether or not an image
                // came back.
                new ImageDownloadTask(pushData.getBigImageUrl()).execute();
            }
        } else {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "There was an Error in Parsing Push Data.", 0);
        }
    }

    /**
     * Colors the collapsed root layout; a null or empty color leaves it unchanged.
     */
    public final void setSmallBackgroundColor(RemoteViews smallView, String color) {
        if (color != null && !color.isEmpty()) {
            smallView.setInt(R.id.content_view_small, "setBackgroundColor", colorResolver.parseColor(color, "#00FFFFFF"));
        }
    }

    public final void setButtonTextColor(RemoteViews bigView,int color,int btnId) {
        bigView.setTextColor(btnId, color);
    }

    public final void setBigBackgroundColor(RemoteViews bigView, String color) {
        if (color != null && !color.isEmpty()) {
            bigView.setInt(R.id.content_view_big, "setBackgroundColor", colorResolver.parseColor(color, "#00FFFFFF"));
        }
    }

    /**
     * Sets all three message views, because which one is visible depends on the view and on the
     * image.
     */
    public final void setMessageColor(RemoteViews remoteViews, String color) {
        if (color != null && !color.isEmpty()) {
            int messageColor = colorResolver.parseColor(color, "#000000");
            remoteViews.setTextColor(R.id.msg, messageColor);
            remoteViews.setTextColor(R.id.msg2, messageColor);
            remoteViews.setTextColor(R.id.msgS, messageColor);
        }
    }

    public final void setTitleColor(RemoteViews remoteViews, String color) {
        if (color != null && !color.isEmpty()) {
            remoteViews.setTextColor(R.id.title, colorResolver.parseColor(color, "#000000"));
        }
    }

    // When the timer has run out and the notification is still shown, renders it again as a rich or simple push
    public final void scheduleReplacement(final int updateTime) {
        Handler handler = new Handler(Looper.getMainLooper());

        // The alternate texts overwrite "title" and "message" in the saved intent before the delay
        // starts, so the replacement shows them, while the check below still tests the original
        // fields.
        if (pushTitle != null && !pushTitle.isEmpty()) {
            intent.putExtra("title", pushTitle);
        }

        if (pushMessage != null && !pushMessage.isEmpty()) {
            intent.putExtra("message", pushMessage);
        }

        // Runs on the main looper 100 ms before the timeout, for example at 30900 ms for a
        // 30-second timer, and does nothing if the notification was dismissed in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isNotificationActive(context, notificationId)) {
                    // Rendering moves to the shared single-thread executor, off the main thread.
                    taskExecutor.execute("TemplateRenderer#timerRunner", new Runnable() {
                        @Override
                        public void run() {
                            // Needs both the original title and message; a downloaded image
                            // selects RichPushHandler, otherwise NotificationActionHandler shows a
                            // simple push.
                            if (title != null && !title.isEmpty() && message != null && !message.isEmpty()) {
                                if (bigImage != null) {
                                    new RichPushHandler(context).processIntent(intent);
                                } else {//go for simple push
                                    new NotificationActionHandler(context).showNotification(intent);
                                }
                            }
                        }
                    });
                }
            }
        }, updateTime - 100);

    }
}
