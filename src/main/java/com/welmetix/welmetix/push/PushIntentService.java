/*
 * Handles each incoming push intent as a background job. It parses the extras into a
 * NotificationPayload, then either schedules a delayed redelivery through AlarmManager, or records
 * the receipt (preferences, badge, viewed store) and dispatches on the payload's type string to a
 * standard, big-picture, carousel, sticky or other notifier, sending a "views" stats event
 * afterwards. Per-push values live in instance fields that the display methods read instead of
 * taking them as parameters, so onHandleWork must fill them before any display method runs. Image
 * downloads run on AsyncTasks whose onPostExecute posts or re-posts the notification, so display
 * often finishes after onHandleWork returns.
 */
package com.welmetix.welmetix.push;

import app.autostart.ChannelCreator;
import app.autostart.NotificationPayload;
import app.autostart.GifPushNotifier;
import app.device.DateUtils;
import app.device.NvUtils;
import app.log.VisitorLogger;
import app.notify.images.BitmapLoadTask;
import app.prefs.PlainPrefs;
import app.push.PushStatsSender;
import app.push.rich.NotificationBuilder;
import zentabex.CarouselPushNotification;
import push.timer.TimerPushNotifier;
import app.push.action.NotificationActionHandler;
import app.callbacks.BitmapCallback;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.welmetix.welmetix.AppResources;
import com.welmetix.welmetix.center.ViewedPushStore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.badge.BadgeManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

/**
 * JobIntentService runs onHandleWork on a background worker thread, one work item at a time. The
 * AsyncTasks started from here deliver their results on the main thread instead.
 */
public class PushIntentService extends JobIntentService {
    public final String logTag = "NV-PIS";
    /**
     * Set to this service at the start of every work item. The nested tasks and the resource
     * getters below use it.
     */
    public Context context;
    /**
     * Overwritten by each display method. The main-thread runnable in showPushNotification
     * captures its own builder rather than reading these fields later.
     */
    public Notification notification;
    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;
    public ChannelCreator notificationFactory;
    /**
     * Assigned only when the "stats_url" extra holds a non-empty value, and onHandleWork never
     * clears it. sendStatsEvent uses it to choose between the two PushStatsSender constructors.
     */
    public String statsUrl = null;
    public String notificationTag, journeyInfo, richImageUrl, actionType;
    /**
     * A delay in seconds: scheduleAlarm multiplies it by 1000. Any non-zero value sends
     * onHandleWork down the scheduled path.
     */
    public long scheduleDelay = 0;
    /**
     * Read from the integer extra "notiID". It is used only to cancel an earlier notification when
     * a push is deferred.
     */
    public int notificationNumber = 0;
    /**
     * showPushNotification calls equals on the button strings, so it relies on NotificationPayload
     * returning non-null values for them. Likewise, the large-icon runnable relies on a non-null
     * iconName.
     */
    public String pushId, soundName, sessionId, subText, contentText, contentTitle,
            button1Text, button1Link, button2Text, button2Link, iconName, channelId;
    public Bitmap appIconBitmap;
    /**
     * iconUrls comes from pushData.getImageUrls and is indexed 0 to 3 in buildStickyView.
     * iconBitmaps is rebuilt by IconsDownloadTask, skipping "noImage" entries and failed
     * downloads.
     */
    public ArrayList iconBitmaps, iconUrls;
    /**
     * Utility for the bundle dump, file deletion, bitmap loading from a folder, and saving or
     * reading back carousel image lists.
     */
    public NvUtils payloadUtil;
    /**
     * The next seven ints are caches written by the resource getters further down. Each getter
     * returns the field's previous value if resource lookup throws.
     */
    public int closeBtnColorFilter;
    public int resourceId;
    public int iconsColorFilter;
    public int iconTextVisible;
    public int iconTextColor;
    public int logoColorFilter;
    public int iconTextSize;
    public int lineVisibleAfterIcon;
    /**
     * Filled by LogoDownloadTask and IconsDownloadTask through the static setters at the end of
     * the class. Each extension keeps its leading dot, for example ".png", which buildStickyView
     * compares against to decide on tinting.
     */
    public Bitmap logoBitmap, iconOneBitmap, iconTwoBitmap, iconThreeBitmap, iconFourBitmap;
    public String logoExtension, iconOneExtension, iconTwoExtension, iconThreeExtension, iconFourExtension;
    public NotificationPayload pushData;
    /**
     * Static so that StickyPushCloseReceiver, a separate service, can cancel the same id that
     * buildStickyView posts under.
     */
    public static int stickyNotificationId = 1123;
    /**
     * Carries "PUSH-NID" and a string dump of the extras. Most log calls in the display paths
     * attach it.
     */
    public JSONObject debugPayload;

    /**
     * Entry point per push. When the payload parses and "time" is non-zero, the intent is re-armed
     * through scheduleAlarm and nothing else runs. Otherwise, preferences and the badge are
     * updated for every push, silent or not. Only non-silent pushes with a non-empty pushId are
     * marked viewed, dispatched by type and reported with a views event.
     */
    @Override
    public void onHandleWork(@NonNull Intent intent) {
        context = this;

        // Fresh helpers for every work item, so no state carries over through them between pushes.
        payloadUtil = new NvUtils(context);
        notificationFactory = new ChannelCreator();

        // parseExtras must run before any getter below. When it returns false, only the Error9 log
        // happens.
        pushData = new NotificationPayload(context, intent);
        debugPayload = new JSONObject();


        if (pushData.parseExtras()) {
            pushId = pushData.getNotificationId();
            sessionId = pushData.getSessionId();
            scheduleDelay = pushData.getTime();
            notificationTag = pushData.getTag();
            journeyInfo = pushData.getJourneyInfo();
            appIconBitmap = pushData.getLargeIcon();
            actionType = pushData.getType();
            richImageUrl = pushData.getBigImageUrl();
            soundName = pushData.getSound();

            subText = pushData.getSummary();
            contentText = pushData.getMessage();
            contentTitle = pushData.getTitle();
            button1Text = pushData.getButtonOneTitle();
            button1Link = pushData.getButtonOneUrl();
            button2Text = pushData.getButtonTwoTitle();
            button2Link = pushData.getButtonTwoUrl();
            channelId = pushData.getChannelName();
            iconName = pushData.getIcon();
            // Defaults to 0 (not silent). A missing extra keeps 0. A non-numeric value such as
            // "yes" throws in parseInt, is logged as Error51 and also leaves 0, so the push is
            // shown.
            int isSilent = 0;
            try {
                String silentValue = intent.getExtras().getString("isSilent");
                if (silentValue != null) {
                    isSilent = Integer.parseInt(silentValue);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error51 = " + e, 0);
            }

            //Insert Push-NID ID in JSON for Logs
            try {
                debugPayload.put("PUSH-NID", pushId);
                String pushPayloadData = payloadUtil.bundleToString(intent.getExtras(), false);
                debugPayload.put("Payload", pushPayloadData);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            }
            // Bundle.getInt returns 0 when "notiID" is absent, so a missing key cancels id 0 under
            // the tag on the scheduled path.
            try {
                notificationNumber = intent.getExtras().getInt("notiID");
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
            }
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A non-zero "time" means the push is deferred. "time" is stripped so the intent wrapped
            // for the alarm no longer carries the delay. Any notification already posted under
            // this tag and notiID is cancelled. Nothing else happens now: no badge, no
            // preferences, no display and no view event.
            if (scheduleDelay != 0) { //Checking if Scheduled Push or Not
                intent.removeExtra("time");
                scheduleAlarm(scheduleDelay, context, intent);
                try {
                    notificationManager.cancel(notificationTag, notificationNumber);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
                }
                return;
            }
            //If not scheduled Push, then code below will execute-
            PlainPrefs nvPrefs = new PlainPrefs(this);
            // Runs for every non-scheduled push, including silent ones and pushes that display
            // nothing.
            nvPrefs.putBoolean("hitNotificationsApi", true);
            // Read-modify-write of the stored count, for example 4 stored becomes 5. The new value
            // is both saved and pushed to the launcher badge below.
            int badgeCount = nvPrefs.getPrefs().getInt("badge_count", 0) + 1;
            nvPrefs.putInt("badge_count", badgeCount);
            // The old timestamp is removed before the new one is written.
            if (nvPrefs.getPrefs().contains("nvLastPushRecTime")) {
                nvPrefs.removeKey("nvLastPushRecTime");
            }
            nvPrefs.putString("nvLastPushRecTime", DateUtils.formatNowPlusHours(null));
            // The badge update is posted to the main looper rather than run on this worker thread.
            // badgeCount is effectively final, so the runnable sees this push's value.
            Handler mainHandler = new Handler(context.getMainLooper());
            //delete the Persisted file
            try {
                // The persisted file is deleted on every received push. A failure only logs
                // Error4.
                payloadUtil.deleteFile("nv_push_notifications.txt");
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-PIS", "Error4 = " + e, 0);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        BadgeManager.setBadgeCount(context, badgeCount);
                    } catch (Exception e) {
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
                    }
                }
            });
            // Only a non-empty "stats_url" replaces statsUrl. An empty or missing key leaves
            // whatever value the field already holds.
            try {
                if (intent.getExtras().containsKey("stats_url")) {
                    String statsUrlValue = intent.getExtras().getString("stats_url");
                    if (statsUrlValue != null && !statsUrlValue.isEmpty()) {
                        statsUrl = statsUrlValue;
                    }
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
            }
            // Any non-zero isSilent value skips display, the viewed mark and the stats event, but
            // the badge and preference updates above have already happened.
            if ((isSilent == 0)) {
                // Without a pushId, nothing is shown and no views event is sent.
                if (pushId != null && !pushId.isEmpty()) {
                    // Marked viewed before dispatch, so types that show nothing here ("4" or an
                    // unknown value) are still recorded as viewed and still trigger the stats
                    // event.
                    new ViewedPushStore(this).markViewed(pushId);

                    // Read from the raw extras, not from pushData. It is null when the extras
                    // cannot be read.
                    String actionParams = null;
                    try {
                        actionParams = intent.getExtras().getString("actionParams");
                    } catch (Exception e) {
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
                    }
                    // A null type shows a standard push. Type "2" degrades to standard without an
                    // image URL. Types "3" and "6" share the carousel path. Type "11" builds the
                    // sticky layout. Any other unlisted string shows nothing.
                    if (actionType != null) {
                        switch (actionType) {
                            case "1": //Default Push
                                showPushNotification(context, intent, null, pushId, sessionId, actionParams);
                                break;
                            case "2": //Rich Push
                                if (richImageUrl != null && !richImageUrl.isEmpty()) {
                                    showRichPush(context, intent, pushId, sessionId, actionParams);
                                } else {
                                    showPushNotification(context, intent, null, pushId, sessionId, actionParams);
                                }
                                break;
                            case "4": //Modal Push
                                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, "NV-PIS", "PushGCM-Message: Modal Push currently not available..", 1);
                                break;
                            case "3":
                            case "6": // CrouselPush
                                showCarouselPush(context, intent, actionType, pushData);
                                break;
                            case "5":
                                GifPushNotifier.getInstance(context).showPush(intent, pushData);
                                break;
                            case "7":
                                new NotificationBuilder(context).handleIntent(intent);
                                break;
                            case "8":
                                new NotificationActionHandler(context, intent).handle();
                                break;
                            case "11":
                                loadStickyImages();
                                break;
                            case "13":
                                new TimerPushNotifier(context).onPushReceived(intent);
                                break;
                            default:
                                break;
                        }
                    } else {
                        showPushNotification(context, intent, null, pushId, sessionId, actionParams);
                    }
                    // Runs right after dispatch. Most display paths finish asynchronously, so the
                    // views event is usually sent before the notification appears, and it is sent
                    // even if display later fails. showCarouselPush can change the pushId field
                    // that is read here.
                    sendStatsEvent(context, pushId, sessionId);
                }
            }
        } else {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error9 = Error in Parsing payload ", 0);
        }
    }

    /**
     * Puts the "message" extra into the big-picture summary, then gets the image one of two ways.
     * If "bigImgBitmap" names a file already saved in "CrouselFolder" by the carousel path, it
     * loads it synchronously and shows at once. Otherwise it downloads the "bigUrl" extra in a
     * RichImageTask, which shows the notification when done. onHandleWork checks
     * pushData.getBigImageUrl, but the download reads "bigUrl" straight from the intent.
     */
    public final void showRichPush(Context context, Intent intent, String pushId, String sessionId, String actionParams) {
        String title = intent.getStringExtra("message");
        intent.getStringExtra("summary");
        NotificationCompat.BigPictureStyle richStyle = new NotificationCompat.BigPictureStyle();
        // An empty or missing message leaves the summary unset instead of showing a blank line.
        if (title != null && !title.isEmpty()) {
            richStyle.setSummaryText("" + title);
        }
        // If the image is already downloaded, it is saved in "CrouselFolder" Folder
        if (intent.hasExtra("bigImgBitmap")) {
            String bigFileName = intent.getStringExtra("bigImgBitmap");
            Bitmap bigImage = payloadUtil.loadBitmap(bigFileName, "CrouselFolder");
            richStyle.bigPicture(bigImage);
            showPushNotification(context, intent, richStyle, pushId, sessionId, actionParams);
        }
        // Downloading The Image
        else {
            String imageUrl = intent.getStringExtra("bigUrl");
            new RichImageTask(richStyle, context, intent, pushId, sessionId, actionParams).execute(imageUrl);
        }
    }


    /**
     * Keeps the arguments showRichPush received so the notification built in onPostExecute uses
     * this push's ids and actions. It falls back to the standard layout when the download yields
     * nothing.
     */
    public class RichImageTask extends AsyncTask<String, Void, Bitmap> {
        public NotificationCompat.BigPictureStyle richStyle;
        public Context context;
        public Intent intent;
        public String pushId, sessionId, actionParams;

        public RichImageTask(NotificationCompat.BigPictureStyle richStyle, Context context, Intent intent, String pushId, String sessionId, String actionParams) {
            this.richStyle = richStyle;
            this.intent = intent;
            this.pushId = pushId;
            this.sessionId = sessionId;
            this.actionParams = actionParams;
            this.context = context;
        }

        @Override
        public Bitmap doInBackground(String... strings) {
            Bitmap image = null;
            try {
                // A null or malformed URL throws MalformedURLException, which is an IOException.
                // The task then returns null, and the push is shown without the picture.
                URL url = new URL(strings[0]);
                // decodeStream returns null for data it cannot decode. That null takes the same
                // standard-push fallback as a network failure.
                image = BitmapFactory.decodeStream(url.openStream());
            } catch (IOException e) {
                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error14 = " + e, 0, debugPayload);
            }
            return image;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // On success the big picture replaces the BigTextStyle that showPushNotification would
            // set. On failure richStyle is dropped entirely.
            if (result != null) {
                richStyle.bigPicture(result);
                showPushNotification(context, intent, richStyle, pushId, sessionId, actionParams);
            } else {
                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "RichImage is not downloaded. So, displayed as Standard.", 0, debugPayload);
                showPushNotification(context, intent, null, pushId, sessionId, actionParams);
            }


        }
    }

    //Displays the Simple Push
    public void showPushNotification(Context context, Intent intent, NotificationCompat.Style richStyle, String pushId, String sessionId, String actionParams) {
        // Posts the notification in two steps. It first builds from the service fields with the
        // payload's large icon, content intent and up to two buttons, and notifies under pushId
        // and the optional tag. It then posts a main-thread runnable that resolves the "icon"
        // value and re-notifies the same id, replacing the first notification. A non-numeric
        // pushId makes Integer.parseInt throw, which lands in the Error11 catch, so nothing is
        // shown.
        try {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Going for Standard Push", 1);

            ChannelCreator channel = new ChannelCreator();

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel comes from the payload's channel name. The builder is created per call,
            // so buttons and styles never leak from an earlier push.
            notificationBuilder = channel.buildNotification(context, channelId, "");

            // BigTextStyle expands long messages. It is replaced below when a richStyle is passed
            // in.
            notificationBuilder.setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setLargeIcon(appIconBitmap)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setShowWhen(true);
            if (subText != null && !subText.isEmpty()) {
                notificationBuilder.setSubText(subText);
            }

            // Small-icon lookup order: a string resource "nv_monoImageName" that names a drawable,
            // then a drawable "sm_push_logo". For example, if the string holds "ic_mono" and that
            // drawable exists, it is used. If neither resolves, no small icon is set here.
            Boolean useDefaultIcon = false;
            int monoImageName = context.getResources().getIdentifier("nv_monoImageName", "string", context.getPackageName());
            if (monoImageName != 0) {                                                  //Checking monoImageName is present or not
                String monoName = context.getString(monoImageName);
                int monoImage = context.getResources().getIdentifier(monoName, "drawable", context.getPackageName());
                if (monoImage != 0) {
                    notificationBuilder.setSmallIcon(monoImage);
                } else {
                    useDefaultIcon = true;
                }
            } else {
                useDefaultIcon = true;
            }
            if (useDefaultIcon == true) {                                          //Falling back to the default small icon
                int smallIcon = context.getResources().getIdentifier("sm_push_logo", "drawable", context.getPackageName());
                if (smallIcon != 0) {
                    notificationBuilder.setSmallIcon(smallIcon);
                }
            }
            // Accent colour from the app's "push_small_icon_background" colour resource. A missing
            // resource, or an exception reading it, uses the fixed colour string instead.
            int colorVal = context.getResources().getIdentifier("push_small_icon_background", "color", context.getPackageName());
            if (colorVal != 0) {
                try {
                    int color = context.getResources().getColor(colorVal);
                    notificationBuilder.setColor(color);
                } catch (Exception e) {
                    notificationBuilder.setColor(Color.parseColor("#a03844"));
                }
            } else {
                notificationBuilder.setColor(Color.parseColor("#a03844"));
            }
            // applyVibration returns the builder it configured, so the field is reassigned to its
            // result.
            notificationBuilder = channel.applyVibration(context, notificationBuilder, intent.getExtras());
            // The payload's sound value is resolved to a sound URI here.
            notificationBuilder.setSound(channel.getSoundUri(context, soundName));
            notification = notificationBuilder.build();
            // Every notification gets the "default" action. The second argument to
            // buildPendingIntent is true here and false for the sticky layout's image intents.
            PendingIntent gcmPendingIntent = pushData.buildPendingIntent("default", true);
            notificationBuilder.setContentIntent(gcmPendingIntent);
            // A button is added only when both its title and link are non-empty. For example, a
            // title with an empty link adds nothing.
            if (!button1Text.equals("") && !button1Link.equals("")) {
                PendingIntent btn1PendingIntent = pushData.buildPendingIntent("button1", true);
                notificationBuilder.addAction(0, button1Text, btn1PendingIntent);
            }

            if (!button2Text.equals("") && !button2Link.equals("")) {
                PendingIntent btn2PendingIntent = pushData.buildPendingIntent("button2", true);
                notificationBuilder.addAction(0, button2Text, btn2PendingIntent);
            }
            if (richStyle != null) {
                notificationBuilder.setStyle(richStyle);
            }

            notification = notificationBuilder.build();
            // A non-empty tag posts under the pair (tag, id), so the same pushId with a different
            // tag makes a separate notification. Without a tag, only the numeric id identifies it.
            if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
                notificationManager.notify(notificationTag, Integer.parseInt(pushId), notification);
            } else {
                notificationManager.notify(Integer.parseInt(pushId), notification);
            }
            // The large-icon step runs on the main looper because it may start an AsyncTask, and
            // its re-notify uses the same id and tag so it replaces the notification posted just
            // above.
            try {
                Handler mainH = new Handler(context.getMainLooper());
                mainH.post(new Runnable() {
                    // This push's values, taken now: by the time the runnable and its LargeIconTask
                    // run, this service may have handled the next push into the same fields.
                    final String iconName = PushIntentService.this.iconName, notificationTag = PushIntentService.this.notificationTag;
                    final NotificationCompat.Builder notificationBuilder = PushIntentService.this.notificationBuilder;
                    Notification notification;

                    @Override
                    public void run() {
                        Boolean appIconFlag = false;
                        if (!iconName.equals("")) {
                            String iconUrl = iconName;
                            // The drawable lookup runs before the extension check, but its result
                            // is used only in the non-URL branch.
                            int identifier = context.getResources().getIdentifier(iconUrl, "drawable", context.getPackageName());
                            if (iconUrl.endsWith(".jpg") || iconUrl.endsWith(".jpeg") || iconUrl.endsWith(".png")) {
                                new LargeIconTask(notificationBuilder, notificationManager, Integer.parseInt(pushId), notificationTag).execute(iconUrl);
                            } else {
                                if (identifier != 0) {
                                    Bitmap icon = BitmapFactory.decodeResource(context.getResources(), identifier);
                                    notificationBuilder.setLargeIcon(icon);
                                    notification = notificationBuilder.build();
                                    if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
                                        notificationManager.notify(notificationTag, Integer.parseInt(pushId), notification);
                                    } else {
                                        notificationManager.notify(Integer.parseInt(pushId), notification);
                                    }
                                } else {
                                    VisitorLogger.logWithData(VisitorLogger.LogLevel.INFO, logTag, "\"icon\" key not found in Payload. So, AppIcon will be displayed.", 0, debugPayload);
                                    appIconFlag = true;

                                }
                            }
                        } else {
                            VisitorLogger.logWithData(VisitorLogger.LogLevel.INFO, logTag, "Value in \"icon\" key is not a URL nor Drawable. So, AppIcon will be displayed.", 0, debugPayload);
                            appIconFlag = true;
                        }
                        // The app-icon fallback also re-notifies, so every branch replaces the
                        // first post exactly once, except the URL branch, which does so later in
                        // LargeIconTask.
                        if (appIconFlag == true) {
                            //App Icon Here
                            notificationBuilder.setLargeIcon(appIconBitmap);
                            notification = notificationBuilder.build();
                            if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
                                notificationManager.notify(notificationTag, Integer.parseInt(pushId), notification);
                            } else {
                                notificationManager.notify(Integer.parseInt(pushId), notification);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error11 = " + e, 0);
        }

    }

    /**
     * Holds the builder, manager, id and tag of the notification it will update. onPostExecute
     * sets the downloaded bitmap, or the app icon on failure, as the large icon and re-posts under
     * the same id and tag, replacing the earlier notification.
     */
    public class LargeIconTask extends AsyncTask<String, Void, Bitmap> {
        public InputStream in = null;
        public Bitmap icon = null;
        public int notificationId;
        public String notificationTag;
        public Notification notification;
        public NotificationCompat.Builder notificationBuilder;
        public NotificationManager notificationManager;

        public LargeIconTask(NotificationCompat.Builder notificationBuilder, NotificationManager notificationManager, int notificationId, String notificationTag) {
            this.notificationBuilder = notificationBuilder;
            this.notificationManager = notificationManager;
            this.notificationId = notificationId;
            this.notificationTag = notificationTag;
        }

        @Override
        public Bitmap doInBackground(String... imgUrl) {
            try {
                // Any failure, including a bad URL or a network error, is caught, leaving icon
                // null so onPostExecute uses the app icon.
                URL iconUrl = new URL(imgUrl[0]);
                in = iconUrl.openStream();
                icon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error12 = " + e, 2, debugPayload);
            }
            return icon;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            try {
                // The replacement is always posted, even when the download fails, so the
                // notification ends up with some large icon either way.
                if (bitmap == null) {
                    notificationBuilder.setLargeIcon(appIconBitmap);
                } else {
                    notificationBuilder.setLargeIcon(bitmap);
                }
                notification = notificationBuilder.build();
                if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
                    notificationManager.notify(notificationTag, notificationId, notification);
                } else {
                    notificationManager.notify(notificationId, notification);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(PushIntentService.this, VisitorLogger.LogLevel.ERROR, logTag, "Error13 = " + e, 0);
            }
        }
    }

    /**
     * Looks up the colour resource by name at run time, so an app can override it without code
     * changes. A missing resource uses the fixed colour string, and an exception returns the
     * field's previous value.
     */
    public final Integer getCloseBtnColor() {
        try {
            resourceId = 0;
            resourceId = context.getResources().getIdentifier("nvStickyCloseBtnColorFilter", "color", context.getPackageName());
            if (resourceId != 0) {
                closeBtnColorFilter = context.getResources().getColor(resourceId);
            } else {
                closeBtnColorFilter = Color.parseColor("#0000");
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error44 = " + e, 0);
        }
        return closeBtnColorFilter;
    }

    /**
     * Same lookup pattern for the sticky title text colour, with its own fixed fallback.
     */
    public final Integer getIconTextColor() {
        try {
            resourceId = 0;
            resourceId = context.getResources().getIdentifier("nvStickyIconTextColor", "color", context.getPackageName());
            if (resourceId != 0) {
                iconTextColor = context.getResources().getColor(resourceId);
            } else {
                iconTextColor = Color.parseColor("#424242");
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error45 = " + e, 0);
        }
        return iconTextColor;
    }

    /**
     * Tint for the four sticky icons. buildStickyView applies it only to icons whose URL ended in
     * .png or .PNG.
     */
    public final Integer getIconsColorFilter() {
        try {
            resourceId = context.getResources().getIdentifier("nvStickyIconsColorFiler", "color", context.getPackageName());
            if (resourceId != 0) {
                iconsColorFilter = context.getResources().getColor(resourceId);
            } else {
                iconsColorFilter = Color.parseColor("#0000");
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error41 = " + e, 0);
        }
        return iconsColorFilter;
    }

    /**
     * Tint for the sticky logo. It is applied only when the logo URL's extension is .png or .PNG.
     */
    public final Integer getLogoColorFilter() {
        try {
            resourceId = 0;
            resourceId = context.getResources().getIdentifier("nvStickyLogoColorFilter", "color", context.getPackageName());
            if (resourceId != 0) {
                logoColorFilter = context.getResources().getColor(resourceId);
            } else {
                logoColorFilter = Color.parseColor("#0000");
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error43 = " + e, 0);
        }
        return logoColorFilter;
    }

    /**
     * Clamps the configured text size to 6 through 14 sp inclusive. For example, 20 becomes 10 and
     * 8 stays 8. A missing resource also gives 10.
     */
    public final Integer getIconTextSize() {
        try {
            resourceId = 0;
            resourceId = context.getResources().getIdentifier("nvStickyIconsTextSize", "integer", context.getPackageName());
            if (resourceId != 0) {
                iconTextSize = context.getResources().getInteger(resourceId);
                if ((iconTextSize < 6) || (iconTextSize > 14)) {
                    iconTextSize = 10;
                }
            } else {
                iconTextSize = 10;
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error42 = " + e, 0);
        }
        return iconTextSize;
    }

    /**
     * The literal string "null" counts as absent, the same as null or empty. In that case the
     * six-argument PushStatsSender is used, otherwise the seven-argument one with the collected
     * URL.
     */
    public final void sendStatsEvent(Context context, String pushId, String sessionId) {
        if (statsUrl != null && !statsUrl.isEmpty() && !statsUrl.equals("null")) {
            new PushStatsSender(context, pushId, sessionId, "views", "", "", statsUrl).send();
        } else {
            new PushStatsSender(context, pushId, sessionId, "views", "", "").send();
        }

    }

    /**
     * Shows the standard layout with this service as the context and no extra style.
     */
    public final void showStandardPush(Intent intent, String pushId, String sessionId, String actionParams) {
        showPushNotification(this, intent, null, pushId, sessionId, actionParams);
    }

    /**
     * Resolves slot 0 of slides (the carousel's icon), reads actionParams and "sid", and parses
     * the "crousel" extra as a JSON array. A non-empty array hands off to downloadCarouselImages
     * and returns. A missing, empty or unparsable value falls through to the standard push at the
     * end.
     */
    public void showCarouselPush(Context context, Intent intent, String actionType, NotificationPayload pushData) {
        String actionParams = null;
        Boolean useAppIcon = false;
        Bitmap[] slides = new Bitmap[9999];
        String crouselFileCustom, crouselFileIcon, sessionId;

        if (intent.hasExtra("nid")) {
            // Writes the service field, not a local. The views event that onHandleWork sends after
            // dispatch therefore uses the "nid" value as well.
            pushId = intent.getStringExtra("nid");
        }

        // Cache file names are keyed by pushId. For example, pushId "42" gives
        // "crousel_file_custom_42.txt" and "crousel_file_icon_42.txt".
        crouselFileCustom = "crousel_file_custom_" + pushId + ".txt";
        crouselFileIcon = "crousel_file_icon_" + pushId + ".txt";

        //Deleting the File
        try {
            // Context.deleteFile on the service removes any lists left by an earlier run of the
            // same push, so saveCarouselImages starts from empty files.
            deleteFile(crouselFileCustom);
            deleteFile(crouselFileIcon);
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error15 = " + e, 0);
        }
        //icon
        if (intent.hasExtra("icon")) {
            String iconUrl = intent.getExtras().getString("icon");
            int identifier = context.getResources().getIdentifier(iconUrl, "drawable", context.getPackageName());
            if (iconUrl != null && !iconUrl.isEmpty()) {
                if (iconUrl.endsWith(".jpg") || iconUrl.endsWith(".jpeg") || iconUrl.endsWith(".png")) {
                    new BitmapLoadTask(new BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap result) {
                            try {
                                if (result == null) {
                                    VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Crousel-\"icon\" not downloaded. So AppIcon is displayed.", 0, debugPayload);
                                    slides[0] = appIconBitmap;
                                } else {
                                    slides[0] = result;
                                }
                            } catch (Exception e) {
                                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error16 = " + e, 0, debugPayload);
                                slides[0] = appIconBitmap;
                            }
                        }
                    }).execute(new String[]{iconUrl});
                } else {
                    if (identifier != 0) {
                        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), identifier);
                        slides[0] = icon;
                    } else {
                        VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Value in Crousel-\"icon\" key is not URL or Drawable. So AppIcon is displayed.", 0, debugPayload);
                        useAppIcon = true;
                    }
                }
            } else {
                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Crousel-\"icon\" key is Null/Empty. So AppIcon is displayed.", 0, debugPayload);
                useAppIcon = true;
            }
        } else {
            VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Crousel-\"icon\" key is not found in Payload. So AppIcon is displayed.", 0, debugPayload);
            useAppIcon = true;
        }
        // useAppIcon is set only in the synchronous fallback branches, never in the URL branch, so
        // an asynchronous download is not overwritten here.
        if (useAppIcon == true) {
            try {
                slides[0] = appIconBitmap;
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error17 = " + e, 0);
            }
        }

        //actionParams
        try {
            actionParams = intent.getExtras().getString("actionParams");
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error18 = " + e, 0);
        }

        // sessionId falls back to null when the extras cannot be read. It is passed on to the
        // standard and rich pushes.
        try {
            // This local sessionId shadows the field. It travels with this carousel to the rich
            // and standard fallbacks.
            sessionId = intent.getExtras().getString("sid");
        } catch (Exception e) {
            sessionId = null;
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error19 = " + e, 0);
        }


        //Carousel
        String crousel = intent.getExtras().getString("crousel");

        if (crousel != null && !crousel.isEmpty()) {
            String logMessage = "";
            try {
                JSONArray imagesArray = new JSONArray(crousel);
                // An empty array, for example "[]", falls back to the standard push like a missing
                // key does.
                if (imagesArray.length() > 0) {
                    downloadCarouselImages(imagesArray, crouselFileCustom, sessionId, actionParams, intent, slides, crouselFileIcon, actionType);
                    // Returning here keeps the standard push at the end from also appearing.
                    // Display is decided later in the download callback.
                    return;
                } else {
                    logMessage = "Crousel key is not having array. So, displayed as Standard.";
                    VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, logMessage, 0, debugPayload);
                }
            } catch (JSONException e) {
                logMessage = "Error20 = " + e;
                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, logMessage, 0, debugPayload);
            }
        } else {
            VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Crousel key is Null/Empty. So, displayed as Standard.", 0, debugPayload);
        }
        showStandardPush(intent, pushId, sessionId, actionParams);
    }

    /**
     * Downloads every image on AsyncTask's thread pool, so it can run alongside other queued tasks
     * such as the icon download. The callback saves the results with payloadUtil, reads the saved
     * list back from crouselFileCustom, and chooses the layout by its length. Zero entries gives
     * standard, one gives rich using that saved file, and more than one builds a
     * CarouselPushNotification.
     */
    public final void downloadCarouselImages(JSONArray imagesArray, String crouselFileCustom, String sessionId, String actionParams, Intent intent, Bitmap[] slides, String crouselFileIcon, String actionType) {
        try {
            new CarouselImagesTask(new CarouselCallback() {
                @Override
                public void onImagesReady(Bitmap[] images) {
                    //images[] -> Bitmap array
                    String logMessage;
                    // Persists the downloaded bitmaps and writes the file lists that are read back
                    // below. The layout decision uses those saved lists, not the raw bitmap array.
                    Boolean isImagesSaved = payloadUtil.saveCarouselImages(images, pushId, imagesArray, crouselFileCustom, slides, crouselFileIcon, "CrouselFolder", actionType);
                    if (isImagesSaved) {
                        //Push will be decided on Crousel Array which is saved. There is 3 decisions can be takes here as follows:
                        //1. Display Crousel Notfication
                        //2. Display Rich Notfication
                        //3. Display Standard Notfication
                        JSONArray crouselSavedImageArray = payloadUtil.readJsonArray(PushIntentService.this, crouselFileCustom, 1);
                        JSONArray crouselFileIconArray = payloadUtil.readJsonArray(PushIntentService.this, crouselFileIcon, 1);
                        // A missing or unreadable saved list also ends in the standard push below.
                        if (crouselSavedImageArray != null) {
                            VisitorLogger.logWithContext(PushIntentService.this, VisitorLogger.LogLevel.INFO, logTag, "crouselSavedImageArray = " + crouselSavedImageArray.length(), 2);
                            if (crouselSavedImageArray.length() == 0) {
                                VisitorLogger.logWithContextAndData(PushIntentService.this, VisitorLogger.LogLevel.INFO, logTag, "Crousel will be display as Standard, no image is found.", 0, debugPayload);
                            } else if (crouselSavedImageArray.length() == 1) {
                                //Rich push for first object
                                try {
                                    VisitorLogger.logWithContextAndData(PushIntentService.this, VisitorLogger.LogLevel.INFO, logTag, "Crousel will be display as Rich, only 1 image is downloaded.", 0, debugPayload);
                                    // For example, if three URLs were sent but the saved list
                                    // holds one entry, that entry's "imageName" is passed as
                                    // "bigImgBitmap". showRichPush then loads it from
                                    // "CrouselFolder" without downloading again.
                                    JSONObject jsonObject = crouselSavedImageArray.getJSONObject(0);
                                    String imgName = jsonObject.getString("imageName");
                                    intent.putExtra("bigImgBitmap", imgName);
                                    showRichPush(PushIntentService.this, intent, pushId, sessionId, actionParams);
                                    return;
                                } catch (JSONException e) {
                                    VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error21 = " + e, 0, debugPayload);
                                }
                            } else if (crouselSavedImageArray.length() > 1) {
                                //Carousel Push
                                new CarouselPushNotification(PushIntentService.this, intent, crouselSavedImageArray, actionParams, crouselFileIconArray, pushData);
                                // Each successful layout returns, so the standard push after these
                                // branches runs only when no branch succeeded, including a
                                // JSONException in the single-image case.
                                return;
                            }
                        } else {
                            VisitorLogger.logWithContextAndData(PushIntentService.this, VisitorLogger.LogLevel.INFO, logTag, "Crousel will be display as Standard, no image is found..", 0, debugPayload);
                        }
                    } else {
                        logMessage = "Crousel will be display as Standard, no image is found...";
                        VisitorLogger.logWithContextAndData(PushIntentService.this, VisitorLogger.LogLevel.INFO, logTag, logMessage, 0, debugPayload);
                    }
                    // Reached for zero saved images, an unreadable list, a failed save, or a
                    // failed single-image parse.
                    showStandardPush(intent, pushId, sessionId, actionParams);
                }
            }, imagesArray.length(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagesArray);

        } catch (Exception e) {
            VisitorLogger.logWithContext(PushIntentService.this, VisitorLogger.LogLevel.INFO, logTag, "Error22 = " + e, 0);
        }
    }

    /**
     * Receives the bitmap array on the main thread from CarouselImagesTask.onPostExecute.
     */
    public interface CarouselCallback {
        void onImagesReady(Bitmap[] images);
    }

    /**
     * Downloads each array entry's "d" URL into the matching index of a Bitmap array sized to the
     * array length. A slot stays null when its entry has no "d" key, because that JSONException is
     * caught per item. An IOException or other error stops the loop through the outer catch, so
     * later slots stay null as well.
     */
    public class CarouselImagesTask extends AsyncTask<JSONArray, Void, Bitmap[]> {
        public Bitmap[] images;
        public int imageCount;
        public Context context;
        public CarouselCallback callback;

        public CarouselImagesTask(CarouselCallback callback, int imageCount, Context context) {
            this.callback = callback;
            this.imageCount = imageCount;
            this.context = context;
        }

        @Override
        public Bitmap[] doInBackground(JSONArray... jsonArrays) {
            images = new Bitmap[imageCount];
            String imgUrl;
            try {
                JSONArray inpImagesArray = jsonArrays[0]; //Fetched the JSON array
                if (inpImagesArray.length() > 0) {
                    // Index i of the output always matches index i of the JSON array, which
                    // saveCarouselImages receives alongside it.
                    for (int i = 0; i < inpImagesArray.length(); i++) {
                        JSONObject jsonObject = inpImagesArray.getJSONObject(i);
                        try {
                            imgUrl = jsonObject.getString("d");
                            if (imgUrl != null && !imgUrl.isEmpty()) {
                                URL url = new URL(imgUrl);
                                InputStream in = url.openStream();
                                // A null result from decodeStream leaves the slot null, just like
                                // a failed download.
                                images[i] = BitmapFactory.decodeStream(in);
                            }
                        } catch (JSONException e) {
                            VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error23 = " + e, 0, debugPayload);
                        }
                    }
                }
            } catch (Exception e) {
                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error24 = " + e, 0, debugPayload);
            }
            return images;
        }

        @Override
        public void onPostExecute(Bitmap[] images) {
            // Always calls back, even when every slot is null, so the decision logic in
            // downloadCarouselImages always runs.
            VisitorLogger.logWithContext(PushIntentService.this, VisitorLogger.LogLevel.INFO, logTag, "Crousel Images downloaded..", 2);
            //return the Bitmaps
            callback.onImagesReady(images);
        }
    }

    /**
     * Re-delivers the intent, minus "time", as a broadcast to ScheduledPushReceiver after
     * scheduleTime seconds. For example, 3600 arms the alarm at now plus 3,600,000 ms. setClass
     * changes the intent passed in and returns it.
     */
    public final void scheduleAlarm(long scheduleTime, Context ctx, Intent intent) {
        //getting the alarm manager
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        //creating a pending intent using the intent
        PendingIntent pi = PendingIntent.getBroadcast(ctx, (int) System.currentTimeMillis(), intent.setClass(ctx, ScheduledPushReceiver.class), PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        //one-shot alarm that fires after scheduleTime seconds
        if (am != null) {
            // RTC_WAKEUP wakes the device at the wall-clock time. AlarmManager.set lets the system
            // batch and defer delivery on newer Android versions.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (scheduleTime * 1000), pi);
        }
    }

    //Sticky Notification work starts from here------------------------------------------------------
    public static class StickyPushCloseReceiver extends Service {
        public Context context;
        public NotificationManager notificationManager;
        public final String logTag = "NV_StickyPush";

        /**
         * Started by the close button's PendingIntent from buildStickyView. It cancels the
         * notification with the static sticky id, posted without a tag, so cancel by id alone
         * matches it.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                context = this;
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(stickyNotificationId);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error46 = " + e, 0);
            }
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }


    /**
     * Starts the logo download, if any, and the icon downloads. Both use execute(), which queues
     * on AsyncTask's serial executor, so the logo task, started first, has finished writing
     * logoBitmap before the icon task runs. The sticky view is built only from the icon task's
     * onPostExecute. An empty or missing icon list logs Error25 and shows no sticky notification.
     */
    public void loadStickyImages() {
        String logo = pushData.getIcon();
        if (logo != null && !logo.equals("")) {
            new LogoDownloadTask(logo).execute();
        }
        iconUrls = pushData.getImageUrls();
        if (iconUrls != null && iconUrls.size() > 0) {
            // No intent is needed, since the sticky view reads everything from pushData and the
            // service fields.
            new IconsDownloadTask(null, iconUrls).execute();
        } else {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error25 = " + "Error in icons List", 0);
        }
    }

    /**
     * Downloads the logo and stores it, with its extension, on the service. buildStickyView reads
     * them later. onPostExecute does nothing beyond the default.
     */
    public class LogoDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        public String logoUrl;
        public HttpURLConnection connection = null;

        public LogoDownloadTask(String logo) {
            this.logoUrl = logo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Bitmap doInBackground(Void... voids) {
            try {
                URL url = new NvUtils(context).toUrl(logoUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                setLogoExtension(PushIntentService.this, logoUrl.substring(logoUrl.lastIndexOf(".")));
                setLogoBitmap(PushIntentService.this, BitmapFactory.decodeStream(bufferedInputStream));

            } catch (IOException e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error26 = " + e, 0);
            }
            // Returns the service field rather than a local. After a failed download, that is
            // whatever logoBitmap held before.
            return getLogoBitmap(PushIntentService.this);
        }

        @Override
        public void onPostExecute(Bitmap logoBitmap) {
            super.onPostExecute(logoBitmap);
        }
    }

    /**
     * Downloads the sticky icons in list order, writes the first four into the service's icon
     * slots with their extensions, and collects all decoded bitmaps into iconBitmaps.
     * onPostExecute then builds the sticky notification.
     */
    public class IconsDownloadTask extends AsyncTask<Void, Void, ArrayList> {
        public HttpURLConnection connection = null;
        public Intent intent;
        public int iconCount, maxIcons = 10;
        public ArrayList iconUrls;

        public IconsDownloadTask(Intent intent, ArrayList iconUrls) {
            this.iconUrls = iconUrls;
            this.intent = intent;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The count is fixed on the main thread before the background loop starts.
            iconCount = iconUrls.size();
        }

        @Override
        public ArrayList doInBackground(Void... voids) {
            iconBitmaps = new ArrayList<Bitmap>();
            String viewUrl;
            for (int j = 0; j < iconCount; j++) {
                viewUrl = iconUrls.get(j).toString();
                // "noImage" entries are skipped entirely. Their slot field and extension keep any
                // earlier value, and nothing is added to iconBitmaps, so list positions can differ
                // from URL positions.
                if (!viewUrl.equals("noImage")) {
                    URL url = new NvUtils(context).toUrl(viewUrl);
                    try {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();
                        InputStream inputStream = connection.getInputStream();
                        Bitmap viewBitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
                        String extension = viewUrl.substring(viewUrl.lastIndexOf("."));
                        // Only positions 0 to 3 map to slot fields. URLs beyond the fourth are
                        // still downloaded and added to the list, but buildStickyView never shows
                        // them.
                        if (j == 0) {
                            setIconOneBitmap(PushIntentService.this, viewBitmap);
                            setIconOneExtension(PushIntentService.this, extension);
                        }
                        if (j == 1) {
                            setIconTwoBitmap(PushIntentService.this, viewBitmap);
                            setIconTwoExtension(PushIntentService.this, extension);
                        }
                        if (j == 2) {
                            setIconThreeBitmap(PushIntentService.this, viewBitmap);
                            setIconThreeExtension(PushIntentService.this, extension);
                        }
                        if (j == 3) {
                            setIconFourBitmap(PushIntentService.this, viewBitmap);
                            setIconFourExtension(PushIntentService.this, extension);
                        }
                        iconBitmaps.add(viewBitmap);
                    } catch (IOException e) {
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error27 = " + e, 0);
                    }
                }
            }
            return iconBitmaps;
        }


        @Override
        public void onPostExecute(ArrayList iconBitmaps) {
            super.onPostExecute(iconBitmaps);
            // Runs on the main thread once every icon download has finished or failed.
            buildStickyNotificationStatic(PushIntentService.this, iconBitmaps);
        }
    }

    /**
     * Fills the sticky RemoteViews layout from the logo and icon fields, the payload's titles and
     * values, and colour, size and visibility resources. It then posts it as an ongoing,
     * low-priority, non-auto-cancel notification under stickyNotificationId. It assumes iconUrls
     * has at least four entries and that the payload's titles and values are non-null, since it
     * calls get and equals on them.
     */
    public final void buildStickyView(ArrayList iconBitmaps) {
        String title1, title2, title3, title4;
        title1 = pushData.getImageTitle1();
        title2 = pushData.getImageTitle2();
        title3 = pushData.getImageTitle3();
        title4 = pushData.getImageTitle4();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), AppResources.layout.nv_sticky_push_layout);
        // The standard-push section of the shared layout is hidden, so only the sticky part shows.
        remoteViews.setViewVisibility(AppResources.id.mainPushLayout, View.GONE);
        if (logoBitmap != null) {
            try {
                // Only .png or .PNG images are tinted. Other formats are shown with their own
                // colours.
                if (logoExtension.equals(".png") || logoExtension.equals(".PNG")) {
                    Bitmap tintLogo = tintBitmap(logoBitmap, getLogoColorFilter());
                    remoteViews.setImageViewBitmap(AppResources.id.logoIcon, tintLogo);
                } else {
                    remoteViews.setImageViewBitmap(AppResources.id.logoIcon, logoBitmap);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error28 = " + e, 0);
            }
        }
        //Sticky Notification first icon
        if (!iconUrls.get(0).equals("noImage")) {
            try {
                if (iconOneExtension.equals(".png") || iconOneExtension.equals(".PNG")) {
                    Bitmap tintLogo = tintBitmap(iconOneBitmap, getIconsColorFilter());
                    remoteViews.setImageViewBitmap(AppResources.id.iconOneI, tintLogo);
                } else {
                    remoteViews.setImageViewBitmap(AppResources.id.iconOneI, iconOneBitmap);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error29 = " + e, 0);
            }

            try {
                PendingIntent gcmPendingIntent = pushData.buildPendingIntent("image1", false);
                remoteViews.setOnClickPendingIntent(AppResources.id.layoutOne, gcmPendingIntent);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error30 = " + e, 0);
            }
        } else {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Image url for Icon 1 is empty!!", 0);

        }
        //Sticky Notification Second icon
        if (!iconUrls.get(1).equals("noImage")) {
            try {
                if (iconTwoExtension.equals(".png") || iconTwoExtension.equals(".PNG")) {
                    Bitmap tintLogo = tintBitmap(iconTwoBitmap, getIconsColorFilter());
                    remoteViews.setImageViewBitmap(AppResources.id.iconTwoI, tintLogo);
                } else {
                    remoteViews.setImageViewBitmap(AppResources.id.iconTwoI, iconTwoBitmap);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error31 = " + e, 0);
            }
            try {
                PendingIntent gcmPendingIntent = pushData.buildPendingIntent("image2", false);
                remoteViews.setOnClickPendingIntent(AppResources.id.layoutTwo, gcmPendingIntent);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error32 = " + e, 0);
            }
        }
        //Sticky Notification Third Icon
        if (!iconUrls.get(2).equals("noImage")) {
            try {
                if (iconThreeExtension.equals(".png") || iconThreeExtension.equals(".PNG")) {
                    Bitmap tintLogo = tintBitmap(iconThreeBitmap, getIconsColorFilter());
                    remoteViews.setImageViewBitmap(AppResources.id.iconThreeI, tintLogo);
                } else {
                    remoteViews.setImageViewBitmap(AppResources.id.iconThreeI, iconThreeBitmap);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error33 = " + e, 0);
            }
            try {
                PendingIntent gcmPendingIntent = pushData.buildPendingIntent("image3", false);
                remoteViews.setOnClickPendingIntent(AppResources.id.layoutThree, gcmPendingIntent);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error34 = " + e, 0);
            }
        }
        //Sticky Notification Fourth Icon
        if (!iconUrls.get(3).equals("noImage")) {
            try {
                if (iconFourExtension.equals(".png") || iconFourExtension.equals(".PNG")) {
                    Bitmap tintLogo = tintBitmap(iconFourBitmap, getIconsColorFilter());
                    remoteViews.setImageViewBitmap(AppResources.id.iconFourI, tintLogo);
                } else {
                    remoteViews.setImageViewBitmap(AppResources.id.iconFourI, iconFourBitmap);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error35 = " + e, 0);
            }
            try {
                PendingIntent gcmPendingIntent = pushData.buildPendingIntent("image4", false);
                remoteViews.setOnClickPendingIntent(AppResources.id.layoutFour, gcmPendingIntent);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error36 = " + e, 0);
            }
        }
        //Visibility for all Texts
        try {
            // An integer resource can hide the titles. It defaults to 1 (shown) when absent. Any
            // positive value shows all four titles with the clamped size and configured colour,
            // and 0 or a negative value hides them.
            int isIconTextVisible = context.getResources().getIdentifier("isIconTextVisible", "integer", context.getPackageName());
            if (isIconTextVisible != 0) {
                iconTextVisible = context.getResources().getInteger(isIconTextVisible);
            } else {
                iconTextVisible = 1;
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error37 = " + e, 0);
        }
        if (iconTextVisible == 1 || iconTextVisible > 0) {
            remoteViews.setTextViewText(AppResources.id.tv1, title1);
            remoteViews.setTextViewTextSize(AppResources.id.tv1, TypedValue.COMPLEX_UNIT_SP, getIconTextSize());
            remoteViews.setTextColor(AppResources.id.tv1, getIconTextColor());

            remoteViews.setTextViewText(AppResources.id.tv2, title2);
            remoteViews.setTextViewTextSize(AppResources.id.tv2, TypedValue.COMPLEX_UNIT_SP, getIconTextSize());
            remoteViews.setTextColor(AppResources.id.tv2, getIconTextColor());

            remoteViews.setTextViewText(AppResources.id.tv3, title3);
            remoteViews.setTextViewTextSize(AppResources.id.tv3, TypedValue.COMPLEX_UNIT_SP, getIconTextSize());
            remoteViews.setTextColor(AppResources.id.tv3, getIconTextColor());

            remoteViews.setTextViewText(AppResources.id.tv4, title4);
            remoteViews.setTextViewTextSize(AppResources.id.tv4, TypedValue.COMPLEX_UNIT_SP, getIconTextSize());
            remoteViews.setTextColor(AppResources.id.tv4, getIconTextColor());
        } else {
            remoteViews.setViewVisibility(AppResources.id.tv1, View.GONE);
            remoteViews.setViewVisibility(AppResources.id.tv2, View.GONE);
            remoteViews.setViewVisibility(AppResources.id.tv3, View.GONE);
            remoteViews.setViewVisibility(AppResources.id.tv4, View.GONE);
        }
        // An empty title is hidden even when titles are enabled, so it takes no space under its
        // icon.
        if (title1.equals("")) {
            remoteViews.setViewVisibility(AppResources.id.tv1, View.GONE);
        }
        if (title2.equals("")) {
            remoteViews.setViewVisibility(AppResources.id.tv2, View.GONE);
        }
        if (title3.equals("")) {
            remoteViews.setViewVisibility(AppResources.id.tv3, View.GONE);
        }

        if (title4.equals("")) {
            remoteViews.setViewVisibility(AppResources.id.tv4, View.GONE);
        }

        //View Under Icons
        try {
            // An integer resource read into lineVisibleAfterIcon, defaulting to 0 when absent.
            int isLineVisibleAfterIcon = context.getResources().getIdentifier("isLineVisibleAfterIcon", "integer", context.getPackageName());
            if (isLineVisibleAfterIcon != 0) {
                lineVisibleAfterIcon = context.getResources().getInteger(isLineVisibleAfterIcon);
            } else {
                lineVisibleAfterIcon = 0;
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error38 = " + e, 0);
        }

        String imageValue1, imageValue2, imageValue3, imageValue4;
        imageValue1 = pushData.getImageValue1();
        imageValue2 = pushData.getImageValue2();
        imageValue3 = pushData.getImageValue3();
        imageValue4 = pushData.getImageValue4();

        // A slot's whole layout is hidden when its bitmap is missing or its image value is empty,
        // even if an image and click intent were set above.
        if (iconOneBitmap == null || imageValue1.equals("")) {
            remoteViews.setViewVisibility(AppResources.id.layoutOne, View.GONE);
        }
        if (iconTwoBitmap == null || imageValue2.equals("")) {
            remoteViews.setViewVisibility(AppResources.id.layoutTwo, View.GONE);
        }
        if (iconThreeBitmap == null || imageValue3.equals("")) {
            remoteViews.setViewVisibility(AppResources.id.layoutThree, View.GONE);
        }
        if (iconFourBitmap == null || imageValue4.equals("")) {
            remoteViews.setViewVisibility(AppResources.id.layoutFour, View.GONE);
        }
        // The close icon is read from a drawable that must be a BitmapDrawable, then tinted with
        // the close-button colour.
        Bitmap closeBtn = ((BitmapDrawable) context.getResources().getDrawable(AppResources.drawable.cross_nv_new)).getBitmap();
        try {
            Bitmap changedColorBitmap = tintBitmap(closeBtn, getCloseBtnColor());
            remoteViews.setImageViewBitmap(AppResources.id.closeBtn, changedColorBitmap);
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error39 = " + e, 0);
        }
        // A cross-button value of "0" hides the close area. Any other value shows it.
        if (pushData.getCrossButton().equals("0")) {
            remoteViews.setViewVisibility(AppResources.id.layoutFive, View.GONE);
        } else {
            remoteViews.setViewVisibility(AppResources.id.layoutFive, View.VISIBLE);
        }


        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "";
        try {
            channelId = pushData.getChannelName();
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error40 = " + e, 0);
        }

        // The small icon here is fixed to the library's own drawable, unlike the resource lookup
        // in showPushNotification.
        notificationBuilder = new ChannelCreator().buildNotification(context, channelId, "");
        notificationBuilder.setSmallIcon(AppResources.drawable.small)
                .setCustomContentView(remoteViews)
                .setAutoCancel(false)
                .setOngoing(true).setSound(notificationFactory.getSoundUri(context, soundName))
                .setPriority(Notification.PRIORITY_LOW);


        notification = notificationBuilder.build();

        // The close area starts StickyPushCloseReceiver through a service PendingIntent.
        // FLAG_IMMUTABLE keeps the receiving side from changing its intent.
        Intent closeIntent = new Intent(context, StickyPushCloseReceiver.class);
        closeIntent.putExtra("id", 780);
        // Create the PendingIntent for the close button
        PendingIntent closePendingIntent = PendingIntent.getService(
                context,
                780,
                closeIntent,
                PendingIntent.FLAG_IMMUTABLE
        );
        remoteViews.setOnClickPendingIntent(AppResources.id.layoutFive, closePendingIntent);
        // A fixed id, not pushId, so each new sticky push replaces the previous sticky
        // notification.
        notificationManager.notify(stickyNotificationId, notification);
    }

    /**
     * Copies the source without its last row and column, so a 96 x 96 icon becomes 95 x 95. It
     * then draws with a SRC_IN colour filter, which keeps each pixel's alpha and replaces its
     * colour. A transparent-background PNG therefore becomes a single-colour shape. Callers wrap
     * it in try blocks, so a failure skips only that image.
     */
    public final Bitmap tintBitmap(Bitmap src, int color) {
        Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth() - 1, src.getHeight() - 1);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bitmap;
    }

    /**
     * These static accessors take the service explicitly so the nested download tasks can write
     * and read its fields. Each setter assigns the value and returns it.
     */
    public static String setLogoExtension(PushIntentService pushIntentService, String s) {
        return pushIntentService.logoExtension = s;
    }

    public static Bitmap getLogoBitmap(PushIntentService pushIntentService) {
        return pushIntentService.logoBitmap;
    }

    public static Bitmap setLogoBitmap(PushIntentService pushIntentService, Bitmap logoBitmap) {
        return pushIntentService.logoBitmap = logoBitmap;
    }

    public static Bitmap setIconOneBitmap(PushIntentService pushIntentService, Bitmap logoBitmap) {
        return pushIntentService.iconOneBitmap = logoBitmap;
    }

    public static String setIconOneExtension(PushIntentService pushIntentService, String s) {
        return pushIntentService.iconOneExtension = s;
    }

    public static Bitmap setIconTwoBitmap(PushIntentService pushIntentService, Bitmap logoBitmap) {
        return pushIntentService.iconTwoBitmap = logoBitmap;
    }

    public static String setIconTwoExtension(PushIntentService pushIntentService, String s) {
        return pushIntentService.iconTwoExtension = s;
    }

    public static Bitmap setIconThreeBitmap(PushIntentService pushIntentService, Bitmap logoBitmap) {
        return pushIntentService.iconThreeBitmap = logoBitmap;
    }

    public static String setIconThreeExtension(PushIntentService pushIntentService, String s) {
        return pushIntentService.iconThreeExtension = s;
    }

    public static Bitmap setIconFourBitmap(PushIntentService pushIntentService, Bitmap logoBitmap) {
        return pushIntentService.iconFourBitmap = logoBitmap;
    }

    public static String setIconFourExtension(PushIntentService pushIntentService, String s) {
        return pushIntentService.iconFourExtension = s;
    }

    /**
     * Called from IconsDownloadTask.onPostExecute. It forwards to buildStickyView on the given
     * service.
     */
    public static void buildStickyNotificationStatic(PushIntentService pushIntentService, ArrayList iconBitmaps) {
        pushIntentService.buildStickyView(iconBitmaps);
    }
}
