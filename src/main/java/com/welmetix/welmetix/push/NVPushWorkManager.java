/*
 * Turns one push message into a shown notification, or into an alarm that delivers it later.
 * doWork reads the JSON payload from the work input, copies it into an Intent's extras and a
 * NotificationPayload, and fills most instance fields from them. It then updates the stored badge
 * count and receive time, chooses a renderer from the "type" value, and sends a "views" stat. The
 * renderers and the AsyncTask inner classes read those shared fields, so doWork must fill them
 * before any renderer runs. The AsyncTask callbacks run on the main thread and may finish after
 * doWork has already returned.
 */
package com.welmetix.welmetix.push;

import app.autostart.ChannelCreator;
import app.autostart.NotificationPayload;
import app.autostart.GifPushNotifier;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.device.DateUtils;
import app.device.NvUtils;
import app.log.VisitorLogger;
import app.notify.api.PushManager;
import app.callbacks.BitmapCallback;
import androidx.core.app.NotificationCompat;
import app.notify.images.BitmapLoadTask;
import app.prefs.PlainPrefs;
import app.push.PushStatsSender;
import app.push.action.NotificationActionHandler;
import app.push.rich.NotificationBuilder;
import app.badge.BadgeManager;
import zentabex.CarouselPushNotification;
import push.timer.TimerPushNotifier;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.center.ViewedPushStore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost all state lives in public instance fields. They are filled in doWork and read later by
 * the renderers and the inner task classes, so one instance handles exactly one payload.
 */
public class NVPushWorkManager extends Worker {
    /**
     * This is the worker's context. The inner task classes and the posted runnables use it as
     * well, unless a task declares its own field of the same name.
     */
    public Context context;
    public Intent pushIntent;
    public JSONObject payloadJson;
    public final String logTag = "NV-PWM";
    /**
     * This is the push's "nid". Every notify call in the standard, big-image and icon paths passes
     * it to Integer.parseInt as the notification id, so it must be a decimal integer string.
     */
    public String nid;
    public String sessionId;
    /**
     * This stays null unless the payload carries a non-empty "stats_url". sendViewsStats uses it
     * to choose between the two PushStatsSender constructors.
     */
    public String statsUrl = null;
    public String pushType;
    /**
     * The delay is in seconds: scheduleAlarm multiplies it by 1000. Zero means the push is shown
     * now rather than scheduled.
     */
    public long scheduleTime = 0;
    /**
     * This builder is shared. buildAndShowStandardPush and showStickyPushOf both reassign it. The
     * runnable posted to the main thread, and BigImageDownloadTask, later change it and rebuild
     * it.
     */
    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;
    public Notification notification;
    /**
     * This comes from the "notiID" extra. It is used only to cancel a notification with that id
     * when the push is scheduled for later.
     */
    public int notificationId = 0;
    public NvUtils pushUtils;
    /**
     * This is the payload's large icon. Every path that fails to resolve or download an icon falls
     * back to it.
     */
    public Bitmap appIconBitmap;
    /**
     * showStickyPushOf uses this factory only to look up the sound URI. buildAndShowStandardPush
     * creates its own ChannelCreator instead.
     */
    public ChannelCreator builderFactory;
    /**
     * doWork copies these strings from NotificationPayload. buildAndShowStandardPush reads them
     * directly and ignores any values carried in the intent it is given.
     */
    public String richUrl, soundName, title, subText, message, button1Title, button1Url, button2Title, button2Url, channelId;
    public String iconName;
    /**
     * When this tag is non-empty, every notify and cancel call passes it together with the id. A
     * posting with the same tag and id replaces the earlier one.
     */
    public String notificationTag;
    public NotificationPayload pushPayload;
    /**
     * This holds the nid and the stringified extras. It is attached as extra data to many log
     * calls, which is why it is filled before any renderer runs.
     */
    public JSONObject logPayload;
    public String journeyInfo;
    // Sticky push logo and icons
    public String logoExtension, icon1Extension, icon2Extension, icon3Extension, icon4Extension;
    public Bitmap icon1Bitmap, icon2Bitmap, icon3Bitmap, icon4Bitmap, logoBitmap;
    /**
     * This holds the sticky icon URLs in payload order. showStickyPushOf reads positions 0 to 3 by
     * index and treats the entry "noImage" as an empty slot.
     */
    public ArrayList iconUrls;
    public ArrayList downloadedBitmaps;
    /**
     * This id is fixed and static, so each new sticky notification replaces the one already shown
     * instead of stacking.
     */
    public static int stickyNotificationId=1123;
    /**
     * The resource getters below write these ints and then return them. colorResourceId is scratch
     * space that all the getters share.
     */
    public int iconTextVisible, lineVisibleAfterIcon, iconsColorFilter, logoColorFilter, closeBtnColorFilter,
            iconsTextSize, iconTextColor, colorResourceId;

    /**
     * Only the context is stored here. Everything else is set in doWork.
     */
    public NVPushWorkManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public Result doWork() {
        try {
            // With no "nv_fcm_payload" input the worker does nothing and still reports success.
            String rawPayload = getInputData().getString("nv_fcm_payload");
            if (rawPayload != null) {
                payloadJson = new JSONObject(rawPayload);
                // The Bundle keeps each JSON value's Java type. Later getString calls therefore
                // return null for keys that arrived as numbers or booleans.
                Bundle extras = jsonToBundle(payloadJson);
                pushIntent = new Intent();
                pushIntent.putExtras(extras);
                pushUtils = new NvUtils(context);
                builderFactory = new ChannelCreator();
                // NotificationPayload gets the same extras that the Intent carries, so its getters
                // and the raw extras stay consistent.
                pushPayload = new NotificationPayload(context,extras);
                logPayload = new JSONObject();
                // If parsing fails, only an Error9 line is logged. Nothing is shown and no stats
                // are sent.
                boolean isPayloadParsed = pushPayload.parseExtras();
                if (isPayloadParsed) {
                    nid = pushPayload.getNotificationId();
                    sessionId = pushPayload.getSessionId();
                    scheduleTime = pushPayload.getTime();
                    notificationTag = pushPayload.getTag();
                    journeyInfo = pushPayload.getJourneyInfo();
                    appIconBitmap = pushPayload.getLargeIcon();
                    pushType = pushPayload.getType();
                    richUrl = pushPayload.getBigImageUrl();
                    // buildAndShowStandardPush uses channelId to pick the channel and soundName
                    // to pick the sound.
                    soundName = pushPayload.getSound();
                    subText = pushPayload.getSummary();
                    message = pushPayload.getMessage();
                    title = pushPayload.getTitle();
                    button1Title = pushPayload.getButtonOneTitle();
                    button1Url = pushPayload.getButtonOneUrl();
                    button2Title = pushPayload.getButtonTwoTitle();
                    button2Url = pushPayload.getButtonTwoUrl();
                    channelId = pushPayload.getChannelName();
                    iconName = pushPayload.getIcon();
                    // isSilent stays 0 unless "isSilent" arrived as a string holding an integer. A
                    // numeric JSON value gives a null getString and keeps 0; a non-numeric string
                    // is logged and also keeps 0. Any non-zero value skips display and the views
                    // stat, but the badge and preference updates below still happen.
                    int isSilent = 0;
                    try {
                        if (pushIntent.getExtras().getString("isSilent") != null) {
                            isSilent = Integer.parseInt(pushIntent.getExtras().getString("isSilent"));
                        }
                    } catch (Exception e) {
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error51 = " + e, 0);
                    }

                    try {
                        logPayload.put("PUSH-NID", nid);
                        logPayload.put("Payload", pushUtils.bundleToString(pushIntent.getExtras(), false));
                    } catch (Exception e) {
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
                    }
                    try {
                        // Bundle.getInt returns 0 when "notiID" is missing or is not an int, for
                        // example when it arrived as a JSON string.
                        notificationId = pushIntent.getExtras().getInt("notiID");
                    } catch (Exception e) {
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
                    }
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A non-zero time sends the whole intent to scheduleAlarm and returns at once.
                    // The badge, preferences, viewed store and stats are all left for the delivery
                    // that comes later.
                    if (scheduleTime != 0) {
                        // "time" is dropped before the intent is handed to the alarm, so the push
                        // that comes back when it fires is shown instead of deferred again.
                        pushIntent.removeExtra("time");
                        scheduleAlarm(scheduleTime, context, pushIntent);
                        try {
                            // This cancels any notification already posted under this tag and
                            // notiID before the push is deferred.
                            notificationManager.cancel(notificationTag, notificationId);
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
                        }
                        return Result.success();
                    }

                    //Update badge count and last push received time
                    PlainPrefs sdkPrefs = new PlainPrefs(context);
                    sdkPrefs.putBoolean("hitNotificationsApi", true);
                    int badgeCount = sdkPrefs.getPrefs().getInt("badge_count", 0);
                    badgeCount++;
                    sdkPrefs.putInt("badge_count", badgeCount);
                    // The old receive time is removed before the new formatted value is written
                    // under the same key.
                    if (sdkPrefs.getPrefs().contains("nvLastPushRecTime")) {
                        sdkPrefs.removeKey("nvLastPushRecTime");
                    }
                    sdkPrefs.putString("nvLastPushRecTime", DateUtils.formatNowPlusHours(null));
                    try {
                        // This clears the stored notification list file, presumably so a later
                        // read builds it again.
                        pushUtils.deleteFile("nv_push_notifications.txt");
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
                    }
                    // The anonymous Runnable can only capture an effectively final local, so the
                    // incremented count is copied here.
                    final int finalBadgeCount = badgeCount;
                    // setBadgeCount runs on the main looper, not on the worker thread. Its
                    // failures are logged there and cannot fail the work.
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                BadgeManager.setBadgeCount(context, finalBadgeCount);
                            } catch (Exception e) {
                                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
                            }
                        }
                    });

                    //Getting stats_url for Request
                    try {
                        // An empty or missing "stats_url" leaves statsUrl null, and sendViewsStats
                        // then uses the constructor without a URL.
                        if (pushIntent.getExtras().containsKey("stats_url")) {
                            String mStatsUrl = pushIntent.getExtras().getString("stats_url");
                            if (mStatsUrl != null && !mStatsUrl.isEmpty())
                                statsUrl = mStatsUrl;
                        }
                    } catch (Exception e) {
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
                    }
                    if (isSilent == 0) {
                        // A null or empty nid skips display and the views stat entirely, even for
                        // a non-silent push.
                        if (nid != null && !nid.isEmpty()) {
                            // The nid is marked viewed before any renderer runs. This happens even
                            // for types that show nothing, such as "4" or an unknown value.
                            new ViewedPushStore(context).markViewed(nid);
                            String actionParams = null;
                            try {
                                actionParams = pushIntent.getExtras().getString("actionParams");
                            } catch (Exception e) {
                                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
                            }
                            if (pushType != null) {
                                // The type is a string code. A null type falls back to the
                                // standard push. An unknown code shows nothing, but the views stat
                                // below is still sent.
                                switch (pushType) {
                                    case "1":    //Standard Push
                                        buildAndShowStandardPush(context, pushIntent, null, nid, sessionId, actionParams);
                                        break;
                                    case "2":    //Big Image Push
                                        // A type "2" push without a big image URL is shown as a
                                        // standard push, so it still appears.
                                        if (richUrl != null && !richUrl.isEmpty()) {
                                            //Big Image Push
                                            showBigImagePush(context, pushIntent, nid, sessionId, actionParams);
                                        } else {  //If BigUrl is empty then we will display the standard push.
                                            buildAndShowStandardPush(context, pushIntent, null, nid, sessionId, actionParams);
                                        }
                                        break;
                                    case "4":    //Modal Push
                                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "PushGCM-Message: Modal Push currently not available..", 1);
                                        break;
                                    case "5":
                                        // The GIF renderer is a singleton and receives both the
                                        // raw intent and the parsed payload.
                                        GifPushNotifier.getInstance(context).showPush(pushIntent,pushPayload);
                                        break;
                                    // Codes "3" and "6" share one renderer. The type is passed on
                                    // so the carousel files can record which one it was.
                                    case "3":    //Crousel Push
                                    case "6":    //Crousel Push
                                        showCarouselPush(context, pushIntent, pushType,pushPayload);
                                        break;
                                    case "7":
                                        NotificationBuilder intentHandler = new NotificationBuilder(context);
                                        intentHandler.handleIntent(pushIntent);
                                        break;
                                    case "8":
                                        NotificationActionHandler actionHandler = new NotificationActionHandler(context, pushIntent);
                                        actionHandler.handle();
                                        break;
                                    case "11":   //Sticky Push
                                        // The sticky push is shown only after the icon downloads
                                        // finish, from IconsDownloadTask.onPostExecute. The views
                                        // stat below is sent before that happens.
                                        downloadIcons();
                                        break;
                                    case "13":
                                        TimerPushNotifier timerPushNotifier = new TimerPushNotifier(context);
                                        timerPushNotifier.onPushReceived(pushIntent);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                //Push Notification
                                buildAndShowStandardPush(context, pushIntent, null, nid, sessionId, actionParams);
                            }
                            // Sending Views event after push notification displayed
                            sendViewsStats(context, nid, sessionId);
                        }
                    }
                }else{
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error9 = Error in Parsing payload ", 0);
                }
            }
            // Success is returned as soon as rendering has been started. Downloads may still be
            // running on AsyncTask threads at this point.
            return Result.success();
        } catch (Exception e) {
            // Any exception escaping the steps above ends the work with Result.failure() instead of
            // propagating.
            return Result.failure();
        }
    }
    /**
     * Converts one JSON object level by level, choosing the Bundle setter from the value's runtime
     * class name. Nested objects become nested Bundles. Any other value, such as a JSONArray or
     * JSONObject.NULL, is stored as its class's simple name instead of its content, so arrays must
     * arrive as JSON strings. For example, {"t":"a","n":3,"o":{"b":true}} gives a string t, an int
     * n, and a Bundle o holding the boolean b.
     */
    public static Bundle jsonToBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        try {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                // org.json stores small whole numbers as Integer and larger ones as Long, so
                // "notiID" ends up as an int only if its value fits in an int.
                switch (value.getClass().getSimpleName()) {
                    case "String":
                        bundle.putString(key, (String) value);
                        break;

                    case "Integer":
                        bundle.putInt(key, (Integer) value);
                        break;

                    case "Long":
                        bundle.putLong(key, (Long) value);
                        break;

                    case "Boolean":
                        bundle.putBoolean(key, (Boolean) value);
                        break;

                    case "JSONObject":
                        bundle.putBundle(key, jsonToBundle((JSONObject) value));
                        break;

                    case "Float":
                        bundle.putFloat(key, (Float) value);
                        break;

                    case "Double":
                        bundle.putDouble(key, (Double) value);
                        break;

                    default:
                        bundle.putString(key, value.getClass().getSimpleName());
                        break;
                }
            }
        } catch (JSONException e) {
            // This method is static, so it logs through PushManager's context rather than the
            // worker's. The keys copied before the failure are still returned.
            VisitorLogger.logWithContext(PushManager.getContext(), VisitorLogger.LogLevel.ERROR, "NV-PWM", "Error = " + e, 0);
        }
        // The result is never null. An empty object gives an empty Bundle.
        return bundle;
    }

    /**
     * Builds a BigPictureStyle whose summary is the message. It then hands that style to
     * buildAndShowStandardPush, either right away from a saved carousel image file or after
     * RichImageDownloadTask downloads "bigUrl".
     */
    public final void showBigImagePush(Context context, final Intent intent, final String nid, final String sessionId, final String actionParams) {
        String bigText = intent.getStringExtra("message");
        intent.getStringExtra("summary");
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        if (bigText != null && !bigText.isEmpty())
            style.setSummaryText("" + bigText);
        // The carousel path sets "bigImgBitmap" to a saved image file name. Here the bitmap is
        // loaded synchronously from "CrouselFolder" instead of downloaded again.
        if (intent.hasExtra("bigImgBitmap")) {
            String imageUrl = intent.getStringExtra("bigImgBitmap");
            Bitmap imageBitmap = pushUtils.loadBitmap(imageUrl, "CrouselFolder");
            style.bigPicture(imageBitmap);
            buildAndShowStandardPush(context, intent, style, nid, sessionId, actionParams);
        } else {
            String bigPictureUrl = intent.getStringExtra("bigUrl");
            // The download runs in the background. RichImageDownloadTask shows the push with or
            // without the picture when it finishes.
            new RichImageDownloadTask(style, context, intent, nid, sessionId, actionParams).execute(bigPictureUrl);

        }
    }
    /**
     * Resolves the carousel's icon into icons[0] and parses the "crousel" JSON array string. It
     * then hands both to downloadCarouselAndShow, or falls back to a standard push when the array
     * is missing, empty or unparseable.
     */
    public void showCarouselPush(final Context context, final Intent intent, final String pushType,NotificationPayload notificationPayload) {
        // Only index 0 is written here. The whole array is passed on to the image saver together
        // with the icon file name.
        final Bitmap icons[] = new Bitmap[9999];
        // The "nid" extra overwrites the shared nid field. The file names below and the fallback
        // calls that pass this.nid then use it.
        if (intent.hasExtra("nid"))
            nid = intent.getStringExtra("nid");

        // Both file names are keyed by nid. For example, nid "42" gives crousel_file_custom_42.txt
        // and crousel_file_icon_42.txt.
        final String imagesFileName = "crousel_file_custom_" + nid + ".txt";
        final String iconFileName = "crousel_file_icon_" + nid + ".txt";

        //Deleting previous files with same name
        try {
            // Files from an earlier push with the same nid are deleted first, so the saver does
            // not read old entries.
            pushUtils.deleteFile(imagesFileName);
            pushUtils.deleteFile(iconFileName);
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error15 = " + e, 0);
        }

        //Falls back to the app icon when no usable "icon" is given
        Boolean useAppIcon = false;
        if (intent.hasExtra("icon")) {
            String iconValue = intent.getExtras().getString("icon");
            // getIdentifier returns 0 when the package has no drawable with that name. The
            // drawable branch relies on that value.
            int mLargeIconId = context.getResources().getIdentifier(iconValue, "drawable", context.getPackageName());
            if (iconValue != null && !iconValue.isEmpty()) {
                // A value ending in .jpg, .jpeg or .png is treated as a URL and loaded
                // asynchronously. icons[0] is filled only when the callback runs, and gets the app
                // icon when the load returns null.
                if (iconValue.endsWith(".jpg") || iconValue.endsWith(".jpeg") || iconValue.endsWith(".png")) {
                    BitmapLoadTask task = new BitmapLoadTask(new BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            try {
                                // use the app icon if the image was not downloaded
                                if (bitmap == null) {
                                    VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag,
                                            "Crousel-\"icon\" not downloaded. So AppIcon is displayed.", 0, logPayload);
                                    icons[0] = appIconBitmap;
                                } else {
                                    icons[0] = bitmap;
                                }
                            } catch (Exception e) {
                                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error16 = " + e,
                                        0, logPayload);
                                icons[0] = appIconBitmap;
                            }
                        }
                    });
                    task.execute(new String[]{iconValue});
                } else if (mLargeIconId != 0) {
                    // A drawable name that matches a resource is decoded synchronously into
                    // icons[0].
                    icons[0] = BitmapFactory.decodeResource(context.getResources(), mLargeIconId);
                } else {
                    VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Value in Crousel-\"icon\" key is not URL or Drawable. So AppIcon is displayed.", 0,logPayload);
                    useAppIcon = true;
                }
            } else {
                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Crousel-\"icon\" key is Null/Empty. So AppIcon is displayed.", 0,logPayload);
                useAppIcon = true;
            }
        } else {
            VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Crousel-\"icon\" key is not found in Payload. So AppIcon is displayed.", 0,logPayload);
            useAppIcon = true;
        }
        // Each branch that gives up on the icon sets useAppIcon, so icons[0] ends up holding the
        // payload's large icon.
        if (useAppIcon.equals(true)) {
            try {
                icons[0] = appIconBitmap;
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error17 = " + e, 0);
            }
        }

        String actionParams = null;
        try {
            actionParams = intent.getExtras().getString("actionParams");
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error18 = " + e, 0);
        }
        String sessionId = null;
        try {
            // The session id is read again from the "sid" extra here instead of using the
            // sessionId field that doWork set.
            sessionId = intent.getExtras().getString("sid");
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error19 = " + e, 0);
        }
        // The array must arrive as a JSON string because jsonToBundle does not copy JSONArray
        // values.
        String crouselArrayString = intent.getExtras().getString("crousel");
        if (crouselArrayString != null && !crouselArrayString.isEmpty()) {
            try {
                final JSONArray crouselJsonArray = new JSONArray(crouselArrayString);
                if (crouselJsonArray.length() > 0) {
                    // Only a parsed array with at least one element goes on to the image
                    // downloads.
                    downloadCarouselAndShow(crouselJsonArray, imagesFileName, sessionId, actionParams, intent, icons, iconFileName, pushType);
                } else {
                    VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Crousel key is not having array. So, displayed as Standard.", 0,logPayload);
                    showStandardPush(intent, this.nid, sessionId, actionParams);
                }
            } catch (JSONException e) {
                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error20 = " + e, 0,logPayload);
                showStandardPush(intent, this.nid, sessionId, actionParams);
            }
        } else {
            VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Crousel key is Null/Empty. So, displayed as Standard.", 0,logPayload);
            showStandardPush(intent, this.nid, sessionId, actionParams);
        }

    }


    /**
     * This is a shorthand that renders with no style and with the worker's own context.
     */
    public final void showStandardPush(Intent intent, String nid, String sessionId, String actionParams) {
        buildAndShowStandardPush(context, intent, null, nid, sessionId, actionParams);
    }
    /**
     * Starts a background download of every carousel element's image. The callback then decides
     * from the saved-image list: no list, a failed save or zero entries gives a standard push;
     * exactly one entry gives a big image push from the saved file; more than one gives a
     * CarouselPushNotification. For example, if the list holds one entry, that entry's imageName
     * becomes the "bigImgBitmap" extra.
     */
    public final void downloadCarouselAndShow(final JSONArray crousalElements, final String imagesFileName,
                                         final String sessionId, final String actionParams, final Intent intent,
                                         final Bitmap icons[],final String iconFileName, final String pushType)
    {
        try {
            // The callback runs in CarouselImageTask.onPostExecute on the main thread, after all
            // images have been attempted.
            CarouselImageTask carouselImageTask=  new CarouselImageTask(new PushIntentService.CarouselCallback() {
                @Override
                public void onImagesReady(Bitmap[] bitmaps) {
                    //Save Carousel Images as File
                    if (pushUtils.saveCarouselImages(bitmaps, nid, crousalElements, imagesFileName, icons, iconFileName, "CrouselFolder",pushType)) {

                        // The saver has just written these files, and they are read back here so
                        // the display decision follows what was actually saved.
                        JSONArray crouselSavedImageArray = pushUtils.readJsonArray(context, imagesFileName, 1);
                        JSONArray crouselIconSavedImageArray = pushUtils.readJsonArray(context, iconFileName, 1);
                        if (crouselSavedImageArray != null) {
                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "crouselSavedImageArray = " + crouselSavedImageArray.length(), 2);
                            if (crouselSavedImageArray.length() == 0) {
                                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Crousel will be display as Standard, no image is found.", 0,logPayload);
                            } else if (crouselSavedImageArray.length() == 1) {
                                //Display the Rich Push
                                try {
                                    VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Crousel will be display as Rich, only 1 image is downloaded.", 0,logPayload);
                                    // call the Rich Push call
                                    JSONObject crouselSaved = crouselSavedImageArray.getJSONObject(0);
                                    String fileName = crouselSaved.getString("imageName");
                                    // Setting this extra sends showBigImagePush down its
                                    // synchronous, file-based branch instead of downloading
                                    // "bigUrl".
                                    intent.putExtra("bigImgBitmap", fileName);
                                    showBigImagePush(context, intent, nid, sessionId, actionParams);
                                    // Returning here skips the standard-push fallback at the end
                                    // of the callback.
                                    return;
                                } catch (JSONException e) {
                                    VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error21 = " + e, 0, logPayload);
                                }
                            } else {
                                if (crouselSavedImageArray.length() > 1) {
                                    //Display Carousel Push
                                    new CarouselPushNotification(context,intent,crouselSavedImageArray,actionParams,crouselIconSavedImageArray,pushPayload);
                                }
                                // This return also skips the fallback for the length > 1 branch.
                                return;
                            }
                        } else {
                            VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Crousel will be display as Standard, no image is found..", 0,logPayload);
                        }
                    } else
                    {
                        VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "Crousel will be display as Standard, no image is found...", 0,logPayload);
                    }
                    //Showing as Standard if no image is found
                    showStandardPush(intent, nid, sessionId, actionParams);
                }
            },crousalElements.length(),context);
            // The thread pool executor lets this download run alongside other AsyncTasks instead
            // of waiting in the default serial queue.
            carouselImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,crousalElements);
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Error22 = " + e, 0);
        }
    }
    /**
     * Builds the notification from the shared title, message, subText, channelId and soundName
     * fields and posts it under the id parsed from nid. A main-thread runnable then resolves
     * iconName and may repost under the same id with a different large icon. A non-numeric nid
     * makes parseInt throw, which is logged as Error11, and nothing is posted. A non-null style
     * replaces the default BigTextStyle.
     */
    public void buildAndShowStandardPush(Context context, final Intent nvPushIntent, NotificationCompat.Style style,
                                  final String nid, final String sessionId, final String actionParams) {
        try {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Going for Standard Push", 1);
            ChannelCreator factory = new ChannelCreator();
            // timeId is only handed to BigImageDownloadTask. The postings themselves use the
            // nid-based id.
            final int timeId = (int) System.currentTimeMillis();
            // The manager is fetched again here because the carousel and rich-image callbacks call
            // this method without going through doWork's branch.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = factory.buildNotification(context, channelId, "");
            // The large icon starts as the app icon. The posted runnable may swap it for one
            // resolved from iconName.
            notificationBuilder.setContentTitle(title).setContentText(message).setLargeIcon(appIconBitmap).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH).setShowWhen(true);

            //subText is not empty then show it
            if (subText != null && !subText.isEmpty()) {
                notificationBuilder.setSubText(subText);
            }

            //Setting Mono Icon
            Boolean fallbackToSmlLogo = false;
            // The small icon is found indirectly. A string resource names a drawable; if the
            // string or that drawable is missing, the drawable "sm_push_logo" is used. If that is
            // also missing, no small icon is set.
            int monoImgId = context.getResources().getIdentifier("nv_monoImageName", "string", context.getPackageName());
            if (monoImgId != 0) {
                String monoImageName = context.getString(monoImgId);
                int smallIcon = context.getResources().getIdentifier(monoImageName, "drawable", context.getPackageName());
                if (smallIcon != 0) {
                    notificationBuilder.setSmallIcon(smallIcon);
                } else {
                    fallbackToSmlLogo = true;
                }
            }else{
                fallbackToSmlLogo = true;
            }
            //If the mono icon is not present in Drawable then we will set Default logo
            if (fallbackToSmlLogo == true) {
                int smallIcon = context.getResources().getIdentifier("sm_push_logo", "drawable", context.getPackageName());
                if (smallIcon != 0) {
                    notificationBuilder.setSmallIcon(smallIcon);
                }
            }
            //Checking if background color of Small Icon is present or not
            int smallIconColorId = context.getResources().getIdentifier("push_small_icon_background", "color", context.getPackageName());
            if (smallIconColorId == 0) {
                notificationBuilder.setColor(Color.parseColor("#a03844"));
            } else {
                try {
                    int colorId = context.getResources().getColor(smallIconColorId);
                    notificationBuilder.setColor(colorId);
                } catch (Exception e) {
                    try {
                        notificationBuilder.setColor(Color.parseColor("#a03844"));
                    } catch (Exception e1) {
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error11 = " + e1, 0);
                        return;
                    }
                }
            }

            // applyVibration returns the builder it configures, so the result is assigned back to
            // the field.
            notificationBuilder = factory.applyVibration(context, notificationBuilder, nvPushIntent.getExtras());
            try {
                notificationBuilder.setSound(factory.getSoundUri(context, soundName));
                //Instances of the notification
                notification = notificationBuilder.build();
                //creating intent for the notification
                PendingIntent contentIntent = pushPayload.buildPendingIntent("default", true);
                notificationBuilder.setContentIntent(contentIntent);
                //Acton buttons 1 & 2
                if (!button1Title.equals("") && !button1Url.equals("")) {
                    PendingIntent btn1Intent = pushPayload.buildPendingIntent("button1", true);
                    notificationBuilder.addAction(0, button1Title, btn1Intent);
                }
                if (!button2Title.equals("") && !button2Url.equals("")) {
                    PendingIntent btn2Intent = pushPayload.buildPendingIntent("button2", true);
                    notificationBuilder.addAction(0, button2Title, btn2Intent);
                }
                // The caller's style replaces the BigTextStyle set earlier. This is how the big
                // image path shows its picture.
                if (style != null) {
                    notificationBuilder.setStyle(style);
                }

                notification = notificationBuilder.build();

                // Tagged and untagged postings form separate identities. Every later repost
                // repeats this same choice so that it replaces this notification.
                if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
                    notificationManager.notify(notificationTag, Integer.parseInt(nid), notification);
                } else {
                    notificationManager.notify(Integer.parseInt(nid), notification);
                }

                try {
                    // The large icon is resolved after the first posting. The notification appears
                    // at once, and the runnable then reposts it with the same id, or a download
                    // task does so later.
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Boolean useAppIcon = false;
                            // An empty iconName keeps the app icon and reposts. A value with an
                            // image extension is downloaded, and any other value is looked up as a
                            // drawable name.
                            if (!iconName.equals("")) {
                                String iconValue = iconName;
                                int mLargeIconId = context.getResources().getIdentifier(iconValue, "drawable", context.getPackageName());
                                if (iconValue.endsWith(".jpg") || iconValue.endsWith(".jpeg") || iconValue.endsWith(".png")) {
                                    //Checking if "icon" is Url or Not
                                    BigImageDownloadTask bigImageDownloadTask = new BigImageDownloadTask(notificationBuilder, notificationManager, timeId);
                                    bigImageDownloadTask.execute(iconValue);
                                } else if (mLargeIconId != 0) {
                                    Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), mLargeIconId);
                                    notificationBuilder.setLargeIcon(largeIconBitmap);
                                    // Rebuilding and posting under the same tag and id replaces
                                    // the notification that is already shown.
                                    notification = notificationBuilder.build();
                                    if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
                                        notificationManager.notify(notificationTag, Integer.parseInt(nid), notification);
                                    } else {
                                        notificationManager.notify(Integer.parseInt(nid), notification);
                                    }
                                } else {
                                    useAppIcon = true;
                                    VisitorLogger.logWithData(VisitorLogger.LogLevel.INFO, logTag, "\"icon\" key not found in Payload. So, AppIcon will be displayed.", 0,logPayload);
                                }
                            } else {
                                useAppIcon = true;
                                VisitorLogger.logWithData(VisitorLogger.LogLevel.INFO, logTag, "Value in \"icon\" key is not a URL nor Drawable. So, AppIcon will be displayed.", 0,logPayload);
                            }

                            if (useAppIcon == true) {
                                notificationBuilder.setLargeIcon(appIconBitmap);
                                notification = notificationBuilder.build();
                                if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
                                    notificationManager.notify(notificationTag, Integer.parseInt(nid), notification);
                                } else {
                                    notificationManager.notify(Integer.parseInt(nid), notification);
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
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error11 = " + e, 0);
        }
    }
    /**
     * Downloads the big picture off the main thread. It then calls buildAndShowStandardPush with
     * the style when the picture decoded, or without a style when it did not, so the push is shown
     * in both cases.
     */
    public class RichImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * These fields shadow the worker fields of the same names. Inside this class, context,
         * pushIntent, nid and sessionId mean the values passed to the constructor.
         */
        public Context context;
        public Intent pushIntent;
        public String nid;
        public String sessionId;
        public String actionParams;
        public NotificationCompat.BigPictureStyle bigPictureStyle;

        public RichImageDownloadTask(NotificationCompat.BigPictureStyle bigPictureStyle, Context context, Intent intent, String nid, String sessionId, String actionParams) {
            this.bigPictureStyle = bigPictureStyle;
            this.context = context;
            this.pushIntent = intent;
            this.nid = nid;
            this.sessionId = sessionId;
            this.actionParams = actionParams;
        }

        /**
         * Only the first URL is used. A stream that BitmapFactory cannot decode yields null
         * without an exception, so a URL that is not an image also leads to the plain push.
         */
        public Bitmap downloadImage(String... params) {
            URL weburl;
            Bitmap drawable = null;
            try {
                weburl = new URL(params[0]);
                drawable = BitmapFactory.decodeStream(weburl.openStream());
            } catch (IOException e) {
                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error14 = " + e, 0,logPayload);
            }
            return drawable;
        }

        @Override
        public void onPostExecute(Bitmap drawable) {
            super.onPostExecute(drawable);
            if (drawable != null) {
                //Set the downloaded image
                bigPictureStyle.bigPicture(drawable);
                buildAndShowStandardPush(context, pushIntent, bigPictureStyle, nid, sessionId, actionParams);
            } else {
                //Show Standard Push
                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.INFO, logTag, "RichImage is not downloaded. So, displayed as Standard.", 0,logPayload);
                buildAndShowStandardPush(context, pushIntent, null, nid, sessionId, actionParams);
            }
        }

        @Override
        public Bitmap doInBackground(String... params) {
            return downloadImage(params);
        }
    }
    /**
     * Replaces the standard notification's large icon with one downloaded from iconName. On
     * completion it always reposts under the nid-based tag and id, using the app icon when the
     * download gave nothing.
     */
    public class BigImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * These are instance fields, so the stream and bitmap outlive downloadImage. bmp stays
         * null when the URL cannot be opened or decoded.
         */
        public InputStream inputStream = null;
        public Bitmap bmp = null;
        /**
         * This stores the timeId from buildAndShowStandardPush. The repost below uses the outer
         * nid instead.
         */
        public int notificationId;
        public NotificationCompat.Builder notificationBuilder;
        public NotificationManager notificationManager;

        public BigImageDownloadTask(NotificationCompat.Builder builder, NotificationManager manager, int id) {
            this.notificationBuilder = builder;
            this.notificationManager = manager;
            this.notificationId = id;
        }
        public Bitmap downloadImage(String... params) {
            URL weburl;
            try {
                weburl = new URL(params[0]);
                inputStream = weburl.openStream();
                bmp = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                // This class has no context field, so context and logPayload here are the worker's
                // own.
                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error12 = " + e, 2,logPayload);
            }
            return bmp;
        }

        @Override
        public void onPostExecute(Bitmap icon) {
            super.onPostExecute(icon);
            try {
                if (icon == null) {
                    notificationBuilder.setLargeIcon(appIconBitmap);
                } else {
                    notificationBuilder.setLargeIcon(icon);
                }
                // The rebuilt notification is also written to the shared notification field.
                notification = notificationBuilder.build();
                if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
                    notificationManager.notify(notificationTag, Integer.parseInt(nid), notification);
                } else {
                    notificationManager.notify(Integer.parseInt(nid), notification);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error13 = " + e, 0);
            }
        }
        @Override
        public Bitmap doInBackground(String... params) {
            return downloadImage(params);
        }
    }
    /**
     * Downloads the image named by each carousel element's "d" key into the array slot with the
     * same index. The callback gets the array even when slots are null, so index i always matches
     * the saved element at position i.
     */
    public class CarouselImageTask extends AsyncTask<JSONArray, Integer, Bitmap[]> {
        public PushIntentService.CarouselCallback callback;
        public Context context;
        /**
         * This is the element count taken from the constructor. It must equal the array length, or
         * the indexed writes below go out of bounds.
         */
        public int count = 0;
        public Bitmap[] bitmaps;

        public CarouselImageTask(PushIntentService.CarouselCallback callback, int size, Context context) {
            this.callback = callback;
            this.count = size;
            this.context = context;
        }


        public Bitmap[] downloadImages(JSONArray... params) {
            // The array has one slot per element. Slots whose element has no usable "d" value, or
            // whose download did not decode, stay null.
            bitmaps = new Bitmap[count];
            try {
                JSONArray jsonArr = params[0];
                if (jsonArr.length() > 0) {
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject json1 = jsonArr.getJSONObject(i);
                        try {
                            // A missing "d" key throws a JSONException that is caught per element,
                            // so the loop moves on. Any other exception, such as an IOException,
                            // reaches the outer catch and leaves all later slots null.
                            String imageUrl = json1.getString("d");
                            if (imageUrl != null && !imageUrl.isEmpty()) {
                                InputStream inputStream = new URL(imageUrl).openStream();
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                bitmaps[i] = bitmap;
                            }
                        } catch (JSONException e) {
                            VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error23 = " + e, 0,logPayload);
                        }
                    }
                }
            } catch (Exception e) {
                VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error24 = " + e, 0, logPayload);
            }
            return bitmaps;
        }

        @Override
        public void onPostExecute(Bitmap[] images) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Crousel Images downloaded..", 2);
            callback.onImagesReady(images);
        }
        @Override
        public Bitmap[] doInBackground(JSONArray... params) {
            return downloadImages(params);
        }
    }

    // Downloading logo and icons for Sticky Push
    public void downloadIcons() {
        // The logo URL reuses the payload's "icon" value. Both tasks use execute(), which runs
        // AsyncTasks one at a time on the default serial executor, so the logo finishes before the
        // icons start and before showStickyPushOf reads logoBitmap.
        String logoUrl = pushPayload.getIcon();
        if (logoUrl != null && !logoUrl.equals("")) {
            LogoDownloadTask logoDownloadTask=new LogoDownloadTask(logoUrl);
            logoDownloadTask.execute();

        }
        iconUrls = pushPayload.getImageUrls();
        // Without any icon URLs, the sticky push is not shown at all, because IconsDownloadTask is
        // what triggers showStickyPushOf.
        if (iconUrls != null && iconUrls.size() > 0) {
            // No intent is passed. The task does not read nPushIntent.
            IconsDownloadTask imgUrlTask=new IconsDownloadTask(null, iconUrls);
            imgUrlTask.execute();
        } else {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error25 = Error in icons List", 0);
        }
    }

    /**
     * Fetches the sticky logo and stores its bitmap and file extension in the worker fields that
     * showStickyPushOf reads.
     */
    public class LogoDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        public HttpURLConnection urlConnection = null;
        public String logoUrl;
        public LogoDownloadTask(String logoUrl){
            this.logoUrl = logoUrl;
        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            try {
                NvUtils util = new NvUtils(context);
                URL logoURL = util.toUrl(logoUrl);
                urlConnection = (HttpURLConnection) logoURL.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                //Extension of the image
                logoExtension = logoUrl.substring(logoUrl.lastIndexOf("."));
                logoBitmap = BitmapFactory.decodeStream(bufferedInputStream);
            } catch (IOException e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error26 = " + e, 0);
            }
            // This returns the shared field, which is still null if the connection or the decode
            // failed.
            return logoBitmap;
        }

        @Override
        public void onPostExecute(Bitmap logoBitmap) {
            super.onPostExecute(logoBitmap);
        }
    }
    // Downloading icons Url
    public class IconsDownloadTask extends AsyncTask<Void, Void, ArrayList> {
        /**
         * The connection field is reused and overwritten for each URL in the loop.
         */
        public HttpURLConnection conn = null;
        public ArrayList urls;
        public int count;
        public Intent nPushIntent;
        public int maxImages = 10;

        public IconsDownloadTask(Intent intent, ArrayList urls) {
            this.urls = urls;
            nPushIntent = intent;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            VisitorLogger.log(VisitorLogger.LogLevel.DEBUG, logTag, "Please wait while Download images from Url", 0);
            // count is taken in onPreExecute on the calling thread, before doInBackground reads
            // it.
            count = urls.size(); //setting number of images to be downloaded as per declared in URL list from server
        }

        @Override
        public ArrayList doInBackground(Void... params) {
            // A fresh list is made for each run and also stored in the worker field.
            downloadedBitmaps = new ArrayList();
            for (int i = 0; i < count; i++) {
                String url = urls.get(i).toString();
                // A "noImage" entry is skipped, but the index still advances. Its slot's bitmap
                // and extension fields stay null, and showStickyPushOf checks for the same marker.
                if (url.equals("noImage")) {
                    continue;
                }
                NvUtils util = new NvUtils(context);
                URL urlObj = util.toUrl(url);
                try {
                    conn = (HttpURLConnection) urlObj.openConnection();
                    conn.connect();
                    InputStream inputStream = conn.getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    Bitmap itemBmp = BitmapFactory.decodeStream(bufferedInputStream);
                    //Extension of the image
                    String iconExtension = url.substring(url.lastIndexOf("."));
                    // Only indexes 0 to 3 fill the four named slots. Later URLs are downloaded and
                    // added to the list but not placed in any slot.
                    if (i == 0) {
                        setIcon1Bitmap(itemBmp);
                        setIcon1Extension(iconExtension);
                    }
                    if (i == 1) {
                        setIcon2Bitmap(itemBmp);
                        setIcon2Extension(iconExtension);
                    }
                    if (i == 2) {
                        setIcon3Bitmap(itemBmp);
                        setIcon3Extension(iconExtension);
                    }
                    if (i == 3) {
                        setIcon4Bitmap(itemBmp);
                        setIcon4Extension(iconExtension);
                    }
                    //Adding bitmap to ArrayList
                    downloadedBitmaps.add(itemBmp);
                } catch (IOException e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error27 = " + e, 0);
                }
            }
            return downloadedBitmaps;
        }

        @Override
        public void onPostExecute(final ArrayList bitmaps) {
            super.onPostExecute(bitmaps);
            VisitorLogger.log(VisitorLogger.LogLevel.DEBUG, logTag, "Images Download From Server Successfully", 0);
            //Show Sticky Push
            showStickyPushOf(bitmaps);
        }
    }
    // Setters of each bitmap
    private  Bitmap setIcon1Bitmap(Bitmap bitmap) {
        // Each setter stores into its slot field and returns the value. The caller ignores the
        // return value.
        icon1Bitmap = bitmap;
        return bitmap;
    }

    private  String setIcon1Extension(String ext) {
        icon1Extension = ext;
        return ext;
    }

    private  Bitmap setIcon2Bitmap(Bitmap bitmap) {
        icon2Bitmap = bitmap;
        return bitmap;
    }

    private  String setIcon2Extension(String ext) {
        icon2Extension = ext;
        return ext;
    }

    private  Bitmap setIcon3Bitmap(Bitmap bitmap) {
        icon3Bitmap = bitmap;
        return bitmap;
    }

    private  String setIcon3Extension(String ext) {
        icon3Extension = ext;
        return ext;
    }

    private  Bitmap setIcon4Bitmap(Bitmap bitmap) {
        icon4Bitmap = bitmap;
        return bitmap;
    }

    private  String setIcon4Extension(String ext) {
        icon4Extension = ext;
        return ext;
    }

    /**
     * SRC_IN paints the given color over every pixel while keeping each pixel's alpha, so the
     * shape keeps its outline and takes on a single color. Every caller wraps the call in a try
     * block and only logs a failure, leaving that image view without a bitmap.
     */
    public final Bitmap tintBitmap(Bitmap bitmap, int color) {
        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
        Paint p = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        p.setColorFilter(filter);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(mutableBitmap, 0, 0, p);
        return mutableBitmap;
    }
    // Each Icon of array is set with bitmap in this method.
    public final void showStickyPushOf(ArrayList bitmaps) {
        // Fills the sticky RemoteViews from the logo, the four slot fields and the payload texts,
        // then posts it as an ongoing notification under stickyNotificationId. iconUrls must hold
        // at least four entries, because positions 0 to 3 are read directly.
        String iconDesc1 = pushPayload.getImageTitle1();
        String iconDesc2 = pushPayload.getImageTitle2();
        String iconDesc3 = pushPayload.getImageTitle3();
        String iconDesc4 = pushPayload.getImageTitle4();

        // The layout's main section is hidden, so only the logo, the icon row and the close button
        // remain visible.
        RemoteViews stickyPushLayout = new RemoteViews(context.getPackageName(), R.layout.nv_sticky_push_layout);
        stickyPushLayout.setViewVisibility(R.id.mainPushLayout, View.GONE);
        // A logo with a PNG extension is tinted with the logo color. Any other extension is shown
        // with its original colors.
        if(logoBitmap!=null)
        {
            try {
                if (logoExtension.equals(".png") || logoExtension.equals(".PNG")) {
                    Bitmap logoImg = tintBitmap(logoBitmap,getLogoColorFilter());
                    stickyPushLayout.setImageViewBitmap(R.id.logoIcon, logoImg);
                } else {
                    stickyPushLayout.setImageViewBitmap(R.id.logoIcon, logoBitmap);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error28 = " + e, 0);
            }
        }
        // Showing Icons
        if (!iconUrls.get(0).equals("noImage")) {
            // Showing Icon 1
            try {
                // PNG icons are tinted with the shared icon color, and other formats are used as
                // they are. A null extension from a failed download throws here, and the exception
                // is only logged.
                if (icon1Extension.equals(".png") || icon1Extension.equals(".PNG")) {
                    Bitmap logoImg = tintBitmap(icon1Bitmap,getIconsColorFilter());
                    stickyPushLayout.setImageViewBitmap(R.id.iconOneI, logoImg);
                } else {
                    stickyPushLayout.setImageViewBitmap(R.id.iconOneI, icon1Bitmap);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error29 = " + e, 0);
            }

            try {
                // Each slot's tap target comes from NotificationPayload under "image1" to
                // "image4", with false as the second argument, unlike the standard push's true.
                PendingIntent pendingIntent1 = pushPayload.buildPendingIntent("image1",false);
                stickyPushLayout.setOnClickPendingIntent(R.id.layoutOne, pendingIntent1);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error30 = " + e, 0);
            }

        } else {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Image url for Icon 1 is empty!!", 0);
        }
        // Slots 2 to 4 repeat slot 1's steps without a log line when the URL is "noImage".
        if (!iconUrls.get(1).equals("noImage")) {
            // Showing Icon 2
            try {
                if (icon2Extension.equals(".png") || icon2Extension.equals(".PNG")) {
                    Bitmap logoImg = tintBitmap(icon2Bitmap,getIconsColorFilter());
                    stickyPushLayout.setImageViewBitmap(R.id.iconTwoI, logoImg);
                } else {
                    stickyPushLayout.setImageViewBitmap(R.id.iconTwoI, icon2Bitmap);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error31 = " + e, 0);
            }

            try {
                PendingIntent pendingIntent2 = pushPayload.buildPendingIntent("image2",false);
                stickyPushLayout.setOnClickPendingIntent(R.id.layoutTwo, pendingIntent2);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error32 = " + e, 0);
            }
        }
        if (!iconUrls.get(2).equals("noImage")) {
            // Showing Icon 3
            try {
                if (icon3Extension.equals(".png") || icon3Extension.equals(".PNG")) {
                    Bitmap logoImg = tintBitmap(icon3Bitmap,getIconsColorFilter());
                    stickyPushLayout.setImageViewBitmap(R.id.iconThreeI, logoImg);
                } else {
                    stickyPushLayout.setImageViewBitmap(R.id.iconThreeI, icon3Bitmap);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error33 = " + e, 0);
            }

            try {
                PendingIntent pendingIntent3 = pushPayload.buildPendingIntent("image3",false);
                stickyPushLayout.setOnClickPendingIntent(R.id.layoutThree, pendingIntent3);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error34 = " + e, 0);
            }
        }
        if (!iconUrls.get(3).equals("noImage")) {
            // Showing Icon 4
            try {
                if (icon4Extension.equals(".png") || icon4Extension.equals(".PNG")) {
                    Bitmap logoImg = tintBitmap(icon4Bitmap,getIconsColorFilter());
                    stickyPushLayout.setImageViewBitmap(R.id.iconFourI, logoImg);
                } else {
                    stickyPushLayout.setImageViewBitmap(R.id.iconFourI, icon4Bitmap);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error35 = " + e, 0);
            }
            try {
                PendingIntent pendingIntent4 = pushPayload.buildPendingIntent("image4",false);
                stickyPushLayout.setOnClickPendingIntent(R.id.layoutFour, pendingIntent4);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error36 = " + e, 0);
            }
        }
        // Checking if Icon's Text Should be Visible or Not
        try {
            // The integer resource "isIconTextVisible" controls the captions. If it is missing the
            // value is 1, so captions are shown by default.
            int isIconTextVisibleId = context.getResources().getIdentifier("isIconTextVisible", "integer", context.getPackageName());
            if (isIconTextVisibleId != 0)
                iconTextVisible = context.getResources().getInteger(isIconTextVisibleId);
            else
                iconTextVisible = 1;
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error37 = " + e, 0);
        }
        // Any positive value shows all four captions with the configured size and color. Zero or a
        // negative value hides them.
        if (iconTextVisible == 1 || iconTextVisible > 0) {
            stickyPushLayout.setTextViewText(R.id.tv1, iconDesc1);
            stickyPushLayout.setTextViewTextSize(R.id.tv1, TypedValue.COMPLEX_UNIT_SP,getIconsTextSize());
            stickyPushLayout.setTextColor(R.id.tv1,getIconTextColor());
            stickyPushLayout.setTextViewText(R.id.tv2, iconDesc2);
            stickyPushLayout.setTextViewTextSize(R.id.tv2, TypedValue.COMPLEX_UNIT_SP,getIconsTextSize());
            stickyPushLayout.setTextColor(R.id.tv2,getIconTextColor());
            stickyPushLayout.setTextViewText(R.id.tv3, iconDesc3);
            stickyPushLayout.setTextViewTextSize(R.id.tv3, TypedValue.COMPLEX_UNIT_SP,getIconsTextSize());
            stickyPushLayout.setTextColor(R.id.tv3,getIconTextColor());
            stickyPushLayout.setTextViewText(R.id.tv4, iconDesc4);
            stickyPushLayout.setTextViewTextSize(R.id.tv4, TypedValue.COMPLEX_UNIT_SP,getIconsTextSize());
            stickyPushLayout.setTextColor(R.id.tv4,getIconTextColor());
        } else {
            stickyPushLayout.setViewVisibility(R.id.tv1, View.GONE);
            stickyPushLayout.setViewVisibility(R.id.tv2, View.GONE);
            stickyPushLayout.setViewVisibility(R.id.tv3, View.GONE);
            stickyPushLayout.setViewVisibility(R.id.tv4, View.GONE);
        }
        // An empty caption hides its text view even when captions are enabled. For example, an
        // empty third title hides tv3 only.
        if (iconDesc1.equals("")) {
            stickyPushLayout.setViewVisibility(R.id.tv1, View.GONE);
        }
        if (iconDesc2.equals("")) {
            stickyPushLayout.setViewVisibility(R.id.tv2, View.GONE);
        }
        if (iconDesc3.equals("")) {
            stickyPushLayout.setViewVisibility(R.id.tv3, View.GONE);
        }
        if (iconDesc4.equals("")) {
            stickyPushLayout.setViewVisibility(R.id.tv4, View.GONE);
        }
        // Checking if line after Icon should be visible or not
        try {
            // The same lookup pattern is used for "isLineVisibleAfterIcon", with a default of 0
            // when the resource is missing.
            int isIconTextVisibleId = context.getResources().getIdentifier("isLineVisibleAfterIcon", "integer", context.getPackageName());
            if (isIconTextVisibleId != 0)
                lineVisibleAfterIcon = context.getResources().getInteger(isIconTextVisibleId);
            else
                lineVisibleAfterIcon = 0;
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error38 = " + e, 0);
        }
        // A slot is hidden when its bitmap is null or its value string is empty. For example, a
        // "noImage" second URL leaves icon2Bitmap null, so layoutTwo is gone.
        String valueOne = pushPayload.getImageValue1();
        String valueTwo = pushPayload.getImageValue2();
        String valueThree = pushPayload.getImageValue3();
        String valueFour = pushPayload.getImageValue4();

        //Hide/Remove the Image from the View if corresponding Image/URL is not found.
        if (icon1Bitmap == null || valueOne.equals("")) {
            stickyPushLayout.setViewVisibility(R.id.layoutOne, View.GONE);
        }
        if (icon2Bitmap == null || valueTwo.equals("")) {
            stickyPushLayout.setViewVisibility(R.id.layoutTwo, View.GONE);
        }
        if (icon3Bitmap == null || valueThree.equals("")) {
            stickyPushLayout.setViewVisibility(R.id.layoutThree, View.GONE);
        }
        if (icon4Bitmap == null || valueFour.equals("")) {
            stickyPushLayout.setViewVisibility(R.id.layoutFour, View.GONE);
        }
        // Setting Up CLose button
        Bitmap closeBtn = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.cross_nv_new)).getBitmap();
        try {
            // The close button drawable is tinted with the close-button color. The getter may fall
            // back to its default when the color resource is missing.
            Bitmap closeBtnImg = tintBitmap(closeBtn,getCloseBtnColorFilter());
            stickyPushLayout.setImageViewBitmap(R.id.closeBtn, closeBtnImg);
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error39 = " + e, 0);
        }
        // A cross button value of "0" hides the close area. Any other value shows it.
        if(pushPayload.getCrossButton().equals("0"))
        {
            stickyPushLayout.setViewVisibility(R.id.layoutFive, View.GONE);
        }else{
            stickyPushLayout.setViewVisibility(R.id.layoutFive, View.VISIBLE);
        }

        // Setting Up Notification
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String mChannelName = "";
        try {
            // If the channel name lookup throws, the empty string is passed to buildNotification
            // instead.
            mChannelName = pushPayload.getChannelName();
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error40 = " + e, 0);
        }

        ChannelCreator notificationBuilderFactory = new ChannelCreator();
        notificationBuilder = notificationBuilderFactory.buildNotification(context, mChannelName, "");
        // The notification is ongoing and does not auto-cancel, so tapping a slot does not remove
        // it; it goes away through the close button. It is posted at low priority with the
        // payload's sound.
        notificationBuilder.setSmallIcon(R.drawable.small).setCustomContentView(stickyPushLayout).setAutoCancel(false).setOngoing(true).setSound(builderFactory.getSoundUri(context, soundName)).setPriority(Notification.PRIORITY_LOW);
        notification = notificationBuilder.build();
        Intent closeIntent = new Intent(context, PushIntentService.StickyPushCloseReceiver.class);
        // The extra and the request code share the value 780, so every sticky close action maps to
        // the same PendingIntent.
        closeIntent.putExtra("id", 780);
        PendingIntent pendingCloseIntent = PendingIntent.getService(context, 780, closeIntent, PendingIntent.FLAG_IMMUTABLE);
        stickyPushLayout.setOnClickPendingIntent(R.id.layoutFive, pendingCloseIntent);
        // The fixed id replaces any sticky notification already shown.
        notificationManager.notify(stickyNotificationId, notification);
    }

    // Schedules the push intent after the given number of seconds
    public final void scheduleAlarm(long time, Context context, Intent pushIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code is the current time in milliseconds cast to int, so alarms scheduled at
        // different moments get distinct PendingIntents and do not replace each other. setClass
        // changes the passed intent itself.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), pushIntent.setClass(context, ScheduledPushReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // When no AlarmManager is available, nothing is scheduled, but doWork still returns
        // success.
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (time * 1000), pendingIntent);
        }
    }
    // Sending Events Request
    public final void sendViewsStats(Context context, String nid, String sessionId) {
        // The literal string "null" counts as no URL, as do null and empty. All three use the
        // constructor without a URL.
        if (statsUrl != null && !statsUrl.isEmpty() && !statsUrl.equals("null")) {
            new PushStatsSender(context, nid, sessionId, "views", "", "", statsUrl).send();
        } else {
            new PushStatsSender(context, nid, sessionId, "views", "", "").send();
        }
    }
    //Getters of each Color
    public final Integer getIconsColorFilter() {
        // Each getter looks up its resource again on every call and returns the shared field. If
        // the lookup or color parsing throws, the error is logged and the field's previous value
        // is returned, which is 0 on first use.
        try {
            colorResourceId = context.getResources().getIdentifier("nvStickyIconsColorFiler", "color", context.getPackageName());
            if (colorResourceId != 0) {
                iconsColorFilter = context.getResources().getColor(colorResourceId);
            } else {
                iconsColorFilter = Color.parseColor("#0000");
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error41 = " + e, 0);
        }
        return iconsColorFilter;
    }
    public final Integer getIconsTextSize() {
        try {
            colorResourceId = 0;
            colorResourceId = context.getResources().getIdentifier("nvStickyIconsTextSize", "integer", context.getPackageName());
            if (colorResourceId != 0) {
                iconsTextSize = context.getResources().getInteger(colorResourceId);
                // The size resource is kept in the 6 to 14 range and falls back to 10 otherwise.
                // For example, 20 becomes 10 and 12 stays 12; a missing resource also gives 10.
                if (iconsTextSize < 6 || iconsTextSize > 14) {
                    iconsTextSize = 10;
                }
            } else{
                iconsTextSize = 10;
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error42 = " + e, 0);
        }
        return iconsTextSize;
    }
    public final Integer getLogoColorFilter() {
        try {
            colorResourceId = 0;
            colorResourceId = context.getResources().getIdentifier("nvStickyLogoColorFilter", "color", context.getPackageName());
            if (colorResourceId != 0) {
                logoColorFilter = context.getResources().getColor(colorResourceId);
            } else {
                logoColorFilter = Color.parseColor("#0000");
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error43 = " + e, 0);
        }
        return logoColorFilter;
    }
    public final Integer getCloseBtnColorFilter() {
        try {
            colorResourceId = 0;
            colorResourceId = context.getResources().getIdentifier("nvStickyCloseBtnColorFilter", "color", context.getPackageName());
            if (colorResourceId != 0) {
                closeBtnColorFilter = context.getResources().getColor(colorResourceId);
            } else {
                closeBtnColorFilter = Color.parseColor("#0000");
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error44 = " + e, 0);
        }
        return closeBtnColorFilter;
    }
    /**
     * Unlike the other color getters, this one falls back to a fixed grey when
     * "nvStickyIconTextColor" is missing.
     */
    public final Integer getIconTextColor() {
        try {
            colorResourceId = 0;
            colorResourceId = context.getResources().getIdentifier("nvStickyIconTextColor", "color", context.getPackageName());
            if (colorResourceId != 0) {
                iconTextColor = context.getResources().getColor(colorResourceId);
            } else {
                iconTextColor = Color.parseColor("#424242");
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error45 = " + e, 0);
        }
        return iconTextColor;
    }

}
