/*
 * Builds and posts a custom carousel notification from a NotificationPayload and the intent that
 * delivered it. The constructor stores its inputs and calls initialize. initialize creates the
 * RemoteViews, helpers and builder, copies the payload values into fields and calls
 * showNotification, but only when the title is non-empty, so building the object is what posts the
 * notification. showNotification fills the view: first image, arrow visibility by type "6" or "3",
 * header, app name, clock time, icons and colour. It then wires the click PendingIntents,
 * including a service intent to UpdateCrouselPN that carries the carousel state as extras. Finally
 * it builds the notification and posts it under nid, with the tag when one is present. All steps
 * share state through the public fields, so initialize must run before showNotification.
 */
package zentabex;

import static app.log.VisitorLogger.LogLevel.DEBUG;
import static app.log.VisitorLogger.LogLevel.ERROR;
import static app.log.VisitorLogger.LogLevel.INFO;

import app.autostart.ChannelCreator;
import app.autostart.NotificationPayload;

import app.device.NvUtils;

import app.log.VisitorLogger;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.welmetix.welmetix.AppResources;
import com.welmetix.welmetix.push.crousel.UpdateCrouselPN;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarouselPushNotification {
    /**
     * Tag passed to every VisitorLogger call in this class.
     */
    public final String LOG_TAG ="NV-CPN";
    public Context context;
    public Intent intent,carouselIntent;

    public JSONArray carouselImages;
    public String actionParamsArray;
    public NvUtils imageLoader;
    public NotificationManager notificationManager;
    public RemoteViews remoteViews;
    public Bitmap smallIconBitmap;
    public String type,url,target,summary,icon,message,btnTargetOne,btnTargetTwo,title,actionExtra,
            tag,btnTitleOne,btnUrlOne,btnTitleTwo,btnUrlTwo, statsUrl,journeyInfo,soundName,showHeader,nid;
    public boolean headerVisible = true;

    /**
     * nextId starts at 1 and is sent to UpdateCrouselPN as "nextId". notificationId holds
     * truncated milliseconds, set in initialize, and is sent as "notiID". The notification itself
     * is posted under nid, not under notificationId.
     */
    public int notificationId, nextId = 1;
    public JSONArray savedIconArray;
    public NotificationCompat.Builder builder;
    public ChannelCreator pushHelper;
    /**
     * Holds the notification id and the intent extras as a string, and is attached only to log
     * entries.
     */
    public JSONObject payload;
    public NotificationPayload pushData;
    public PendingIntent pendingIntent;
    public Notification notification;

    /**
     * initialize runs before the constructor returns and may post the notification at once, so
     * every argument must be usable here.
     */
    public CarouselPushNotification(Context ctx, Intent intent, JSONArray crouselImagesArray, String actionParamsArrayStr, JSONArray crouselSavedIconArray, NotificationPayload pushData) {
        this.context = ctx;
        this.intent = intent;
        this.carouselImages = crouselImagesArray;
        this.savedIconArray = crouselSavedIconArray;
        this.actionParamsArray = actionParamsArrayStr;
        this.pushData = pushData;
        initialize();

    }

    public final void showNotification() {

        try {
            // Only the first entry's "imageName" is loaded, from "CrouselFolder". If that fails,
            // the error is logged and the frame image is left unset.
            JSONObject tempObj = carouselImages.getJSONObject(0);
            String imgName = tempObj.getString("imageName");
            Bitmap imageBitmap = imageLoader.loadBitmap(imgName,"CrouselFolder");
            remoteViews.setImageViewBitmap(AppResources.id.nv_carouselFrameImages, imageBitmap);
        } catch (Exception e) {
            VisitorLogger.log(ERROR, LOG_TAG, "Error23 = " + e, 0);
        }
        VisitorLogger.log(DEBUG, LOG_TAG, "No. of Crousel Image(s) = " + carouselImages.length(), 2);
        // Type "6" hides only the previous arrow. Type "3" hides both arrows, and its stepping is
        // wired to action button 2 further down.
        if (type.equals("6")) {
            remoteViews.setViewVisibility(AppResources.id.nv_carouselPrevious, View.GONE);
        } else if (type.equals("3")) {
            remoteViews.setViewVisibility(AppResources.id.nv_carouselPrevious, View.GONE);
            remoteViews.setViewVisibility(AppResources.id.nv_carouselNext, View.GONE);
        }
        // The large icon is cleared here and set later from savedIconArray. The small icon set
        // here is the final fallback if none of the lookups below finds a drawable.
        builder.setContentTitle(title).setContentText(message).setLargeIcon(null).setSmallIcon(AppResources.drawable.sm_push_logo).
                setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH).setOngoing(true).setCustomContentView(remoteViews);
        // When a summary is present, it goes both to the builder's subtext and, with a bullet
        // prefix, into the custom view.
        if(summary != null && !summary.isEmpty()){
            builder.setSubText(summary);
            remoteViews.setTextViewText(AppResources.id.nv_carouselSummary,"\u2022 " + summary);
        }

        builder.setSound(pushHelper.getSoundUri(context, soundName));
        // On Android 12 and later, showHeader becomes "no", which takes the final branch below and
        // always hides the header layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            showHeader = "no";
        }
        // With no showHeader value, the integer resource nvShowHeaderCustomNotif decides: 0 hides
        // the header, and any other value or a missing resource shows it.
        if (showHeader == null || showHeader.isEmpty()){
            int showHeaderCustomNotifInt = context.getResources().getIdentifier("nvShowHeaderCustomNotif", "integer", context.getPackageName());
            if(showHeaderCustomNotifInt!=0) {
                int showHeaderCustomNotif = context.getResources().getInteger(showHeaderCustomNotifInt);
                if(showHeaderCustomNotif ==1){
                    headerVisible = true;
                } else if (showHeaderCustomNotif ==0){
                    headerVisible = false;
                    remoteViews.setViewVisibility(AppResources.id.headerLayout, View.GONE);
                } else {
                    headerVisible = true;
                }
            } else {
                headerVisible = true;
            }

        } else {
            // Only the exact string "yes" shows the header. Any other non-empty value hides it.
            if (showHeader.equals("yes")) {
                headerVisible = true;
            } else {
                headerVisible = false;
                remoteViews.setViewVisibility(AppResources.id.headerLayout, View.GONE);
            }
        }
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // The app label resource is preferred. The "app_name" string resource is the fallback, and
        // an empty or "null" result leaves the name blank.
        if (stringId != 0) {
            String appName = context.getResources().getString(stringId);
            remoteViews.setTextViewText(AppResources.id.nv_carouselAppName, appName);
        } else {
            int appNameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
            if(appNameId!=0) {
                String appName = context.getResources().getString(appNameId);
                if (appName.isEmpty() || appName.equals("null")) {
                    remoteViews.setTextViewText(AppResources.id.nv_carouselAppName, "");
                } else {
                    remoteViews.setTextViewText(AppResources.id.nv_carouselAppName, appName);
                }
            } else {
                remoteViews.setTextViewText(AppResources.id.nv_carouselAppName, "");
            }
        }
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String amPm ;
        // Converts to a 12-hour clock, so 13:07 becomes "1:07 PM", 12:30 stays "12:30 PM" and
        // 0:30 becomes "12:30 AM".
        if(hour >= 12) {
            hour = hour - 12;
            amPm = "PM";
            if(hour==0){
                hour = 12;
            }
        }
        else {
            amPm = "AM";
            if(hour==0){
                hour = 12;
            }
        }
        int min = calendar.get(Calendar.MINUTE);
        // Minutes below 10 get a leading zero, so 9:05 PM shows as "9:05 PM" rather than "9:5 PM".
        String timeText = min < 10 ? hour + ":0" + min + " " + amPm : hour + ":" + min + " " + amPm;
        remoteViews.setTextViewText(AppResources.id.nv_carouselTime, timeText);
        Boolean isIconError =false;
        // A "monoIcon" extra takes precedence, even when it is empty or unresolvable. In that case
        // the code goes straight to the fallback without trying nv_monoImageName.
        if(intent.hasExtra("monoIcon")) {
            String iconName = intent.getStringExtra("monoIcon");
            if (iconName != null && !iconName.isEmpty() && !iconName.equals("null")) {
                int imgId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                if (imgId != 0) {
                    builder.setSmallIcon(imgId);
                } else {
                    isIconError = true;
                }
            } else {
                isIconError = true;
            }
        } else {
            // Without the extra, the string resource nv_monoImageName supplies a drawable name,
            // which is then resolved to a drawable id.
            int imgNameId = context.getResources().getIdentifier("nv_monoImageName", "string", context.getPackageName());
            if (imgNameId != 0) {
                String tmpIcon = context.getString(imgNameId);
                int imgId = context.getResources().getIdentifier(tmpIcon, "drawable", context.getPackageName());
                if (imgId != 0) {
                    builder.setSmallIcon(imgId);
                } else {
                    isIconError = true;
                }
            } else {
                isIconError = true;
            }
        }
        // On any lookup failure the drawable named sm_push_logo is looked up by name. If that also
        // fails, the icon set in the builder chain stays.
        if (isIconError == true) {
            int imgId = context.getResources().getIdentifier("sm_push_logo", "drawable", context.getPackageName());
            if(imgId!=0) {
                builder.setSmallIcon(imgId);
            }
        }
        // The bitmap shown inside the custom view is the payload's large icon, captured in
        // initialize.
        remoteViews.setImageViewBitmap(AppResources.id.nv_carouseSmallIcon, smallIconBitmap);

        // A missing push_small_icon_background colour, or a failed read of it, falls back to the
        // fixed colour.
        int colourId = context.getResources().getIdentifier("push_small_icon_background", "color", context.getPackageName());
        if(colourId != 0) {
            try {
                int color = context.getResources().getColor(colourId);
                builder.setColor(color);
            } catch (Exception e) {
                builder.setColor(Color.parseColor("#a03844"));
            }
        } else {
            builder.setColor(Color.parseColor("#a03844"));
        }

        // The returned builder replaces the field, so every later call works on whatever
        // applyVibration returned.
        builder = pushHelper.applyVibration(context, builder, intent.getExtras());
        try {
            // This intent carries all the state needed to redraw the carousel. Some keys, such as
            // "notiID" and "stats_url", differ from the field names.
            carouselIntent = new Intent(context, UpdateCrouselPN.class);
            carouselIntent.putExtra("nextId", nextId);
            carouselIntent.putExtra("notiID",notificationId);
            carouselIntent.putExtra("nid",nid);
            carouselIntent.putExtra("tag",tag);
            carouselIntent.putExtra("title", title);
            carouselIntent.putExtra("message", message);
            carouselIntent.putExtra("summary", summary);
            carouselIntent.putExtra("type", type);
            carouselIntent.putExtra("icon", icon);
            carouselIntent.putExtra("btnTitleOne", btnTitleOne);
            carouselIntent.putExtra("btnUrlOne", btnUrlOne);
            carouselIntent.putExtra("btnTitleTwo", btnTitleTwo);
            carouselIntent.putExtra("btnUrlTwo", btnUrlTwo);
            carouselIntent.putExtra("btnTargetOne", btnTargetOne);
            carouselIntent.putExtra("btnTargetTwo", btnTargetTwo);
            carouselIntent.putExtra("actionExtra", actionExtra);
            carouselIntent.putExtra("target", target);
            carouselIntent.putExtra("url", url);
            carouselIntent.putExtra("stats_url", statsUrl);
            carouselIntent.putExtra("showHeader", showHeader);
            try {
                // A null savedIconArray throws here. The error is logged and the extra is left
                // out.
                carouselIntent.putExtra("crouselSavedIconArray", savedIconArray.toString());
            } catch (Exception e) {
                VisitorLogger.log(ERROR, LOG_TAG, "Error23 = " + e, 0);
            }

            if(actionParamsArray != null) {
                carouselIntent.putExtra("actionParamsArray", actionParamsArray);
            }
            try {
                carouselIntent.putExtra("journeyInfo", journeyInfo);
            } catch (Exception e) {
                VisitorLogger.log(ERROR, LOG_TAG, "Error25 = " + e, 0);
            }
            try {
                // "default" is the action for tapping the notification body, and "image1" is the
                // action for tapping the frame image.
                PendingIntent pendingIntent = pushData.buildPendingIntent("default", true);
                builder.setContentIntent(pendingIntent);
            } catch (Exception e) {
                VisitorLogger.log(ERROR, LOG_TAG, "Error34 = " + e, 0);
            }

            try {
                PendingIntent pendingIntent = pushData.buildPendingIntent("image1", false);
                remoteViews.setOnClickPendingIntent(AppResources.id.nv_carouselFrameImages, pendingIntent);
            } catch (Exception e) {
                VisitorLogger.log(ERROR, LOG_TAG, "Error41 = " + e, 0);
            }

            // For type "6", the next arrow starts UpdateCrouselPN and the previous arrow has no
            // click action. The request code comes from the current time so the PendingIntent is a
            // new one rather than an existing match that would keep older extras.
            if (type.equals("6")) {
                remoteViews.setOnClickPendingIntent(AppResources.id.nv_carouselPrevious, null);
                final int requestCode = (int) System.currentTimeMillis() + 1;
                pendingIntent = PendingIntent.getService(context, requestCode, carouselIntent, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(AppResources.id.nv_carouselNext, pendingIntent);
            }
            try {
                PendingIntent pendingIntent = pushData.buildPendingIntent("image1", false);
                remoteViews.setOnClickPendingIntent(AppResources.id.nv_carouselFrameImages, pendingIntent);
            } catch (Exception e) {
                VisitorLogger.log(ERROR, LOG_TAG, "Error42 = " + e, 0);
            }
        } catch (Exception e) {
            VisitorLogger.log(ERROR, LOG_TAG, "Error40 = " + e, 0);
        }
        // This repeats the next-arrow wiring outside the try, so it still runs when the block
        // above threw after carouselIntent was created.
        if (type.equals("6")) {
            remoteViews.setOnClickPendingIntent(AppResources.id.nv_carouselPrevious, null);
            final int requestCode = (int) System.currentTimeMillis() + 1;
            pendingIntent = PendingIntent.getService(context, requestCode, carouselIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(AppResources.id.nv_carouselNext, pendingIntent);
        }

        try {
            // The large icon comes from the first savedIconArray entry's "icon", loaded from
            // "CrouselIconFolder". A missing array, an empty name, a failed load or any exception
            // all fall back to smallIconBitmap, with a log entry.
            if (savedIconArray != null) {
                JSONObject iconObj = savedIconArray.getJSONObject(0);
                String iconName = iconObj.getString("icon");
                if (iconName != null && !iconName.isEmpty()) {

                    Bitmap imageBitmapTmp = imageLoader.loadBitmap(iconName,"CrouselIconFolder");
                    if (imageBitmapTmp != null) {
                        builder.setLargeIcon(imageBitmapTmp);
                    } else {
                        VisitorLogger.logWithData(INFO, LOG_TAG, "Icon downloading failed...", 0, payload);
                        builder.setLargeIcon(smallIconBitmap);
                    }
                } else {
                    VisitorLogger.logWithData(INFO, LOG_TAG, "Icon downloading failed..", 0, payload);
                    builder.setLargeIcon(smallIconBitmap);
                }
            } else {
                VisitorLogger.logWithData(INFO, LOG_TAG, "Icon downloading failed.", 0, payload);
                builder.setLargeIcon(smallIconBitmap);
            }
        } catch (Exception e) {
            VisitorLogger.logWithData(ERROR, LOG_TAG, "Error56 = " + e, 0, payload);
            builder.setLargeIcon(smallIconBitmap);
        }
        // This first build is replaced by the build after the button setup, so the actions added
        // there are in the posted notification.
        notification = builder.build();
        try {
            String btnTitleOneTemp;
            // Button labels default to "Previous" and "Next" when the payload gives no title.
            if(btnTitleOne != null && !btnTitleOne.isEmpty()){
                btnTitleOneTemp = btnTitleOne;
            } else {
                btnTitleOneTemp = "Previous";
            }
            String btnTitleTwoTemp;
            if(btnTitleTwo != null && !btnTitleTwo.isEmpty()){
                btnTitleTwoTemp = btnTitleTwo;
            } else {
                btnTitleTwoTemp = "Next";
            }
            remoteViews.setTextViewText(AppResources.id.nv_carouselActionBtn1, btnTitleOneTemp);
            remoteViews.setTextViewText(AppResources.id.nv_carouselActionBtn2, btnTitleTwoTemp);
            try{
                if (type.equals("6")) {
                    // For type "6", a button is shown only when both its title and its URL are
                    // non-empty. It is then added both as a notification action and as a click in
                    // the view, with the "button1" or "button2" action; otherwise it is hidden.
                    if(btnTitleOne!=null && btnUrlOne!=null && !btnTitleOne.isEmpty() && !btnUrlOne.isEmpty()) {
                        PendingIntent pendingIntent = pushData.buildPendingIntent("button1", true);
                        builder.addAction(0, btnTitleOne, pendingIntent);
                        remoteViews.setTextViewText(AppResources.id.nv_carouselActionBtn1, btnTitleOne);
                        remoteViews.setOnClickPendingIntent(AppResources.id.nv_carouselActionBtn1, pendingIntent);
                    } else {
                        remoteViews.setViewVisibility(AppResources.id.nv_carouselActionBtn1, View.GONE);
                    }

                    if (btnTitleTwo != null && btnUrlTwo != null && !btnTitleTwo.isEmpty() && !btnUrlTwo.isEmpty()) {
                        PendingIntent pendingIntent = pushData.buildPendingIntent("button2", true);
                        builder.addAction(0, btnTitleTwo, pendingIntent);
                        remoteViews.setTextViewText(AppResources.id.nv_carouselActionBtn2, btnTitleTwo);
                        remoteViews.setOnClickPendingIntent(AppResources.id.nv_carouselActionBtn2, pendingIntent);
                    } else {
                        remoteViews.setViewVisibility(AppResources.id.nv_carouselActionBtn2, View.GONE);
                    }
                } else if (type.equals("3")) {
                    remoteViews.setOnClickPendingIntent(AppResources.id.nv_carouselActionBtn1, null);
                    final int requestCode = (int) System.currentTimeMillis() + 1;
                    pendingIntent = PendingIntent.getService(context, requestCode, carouselIntent, PendingIntent.FLAG_IMMUTABLE);
                    remoteViews.setOnClickPendingIntent(AppResources.id.nv_carouselActionBtn2, pendingIntent);
                }


        } catch (Exception e) {
            VisitorLogger.log(ERROR, LOG_TAG, "Error27 = " + e, 0);
        }
        } catch (Exception e) {
            VisitorLogger.log(ERROR, LOG_TAG, "Error54 = " + e, 0);
        }
        // This build is the notification that is posted.
        notification = builder.build();

        // nid must be a decimal integer string. Integer.parseInt throws NumberFormatException for
        // null or non-numeric values, and showNotification does not catch it here.
        if(tag != null && !tag.equals("") && !tag.isEmpty()) {
            notificationManager.notify(tag,Integer.parseInt(nid),notification);
        } else {
            notificationManager.notify(Integer.parseInt(nid),notification);
        }
    }

    public final void initialize() {
        // The same RemoteViews instance is filled throughout showNotification and is passed to the
        // builder as the custom content view.
        remoteViews = new RemoteViews(context.getPackageName(), AppResources.layout.nv_carousel_push_layout);
        imageLoader = new NvUtils(context);
        pushHelper = new ChannelCreator();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        payload = new JSONObject();
        // The payload's large icon serves as the small icon inside the view and as the fallback
        // large icon.
        smallIconBitmap = pushData.getLargeIcon();
        nid = pushData.getNotificationId();

        try {
            payload.put("PUSH-NID", nid);
            payload.put("Payload", imageLoader.bundleToString(intent.getExtras(),false));
        } catch (Exception e) {
            VisitorLogger.log(ERROR, LOG_TAG, "Error22 = " + e, 0);
        }

        String channelName = pushData.getChannelName();
        // The builder comes from ChannelCreator, using the payload's channel name and the
        // "UpdateCrouselPN" string.
        builder = pushHelper.buildNotification(context,channelName,"UpdateCrouselPN");

        journeyInfo = pushData.getJourneyInfo();
        icon = pushData.getIcon();
        message = pushData.getMessage();
        btnTargetOne = pushData.getButtonOneTarget();
        btnTargetTwo = pushData.getButtonTwoTarget();
        actionExtra = pushData.getActionExtra();
        tag = pushData.getTag();
        title = pushData.getTitle();
        // With a null or empty title, nothing is posted and fields such as type, summary and the
        // button values stay null.
        if(title!= null && !title.isEmpty()) {
            type = pushData.getType();
            url = pushData.getUrl();
            target = pushData.getTarget();
            // The cast keeps only the low 32 bits of the millisecond time.
            notificationId = (int) System.currentTimeMillis();
            btnTitleOne = pushData.getButtonOneTitle();
            btnUrlOne = pushData.getButtonOneUrl();
            btnTitleTwo = pushData.getButtonTwoTitle();
            btnUrlTwo = pushData.getButtonTwoUrl();
            summary = pushData.getSummary();
            soundName = pushData.getSound();
            statsUrl = pushData.getStatsUrl();
            try {
                // showHeader is read from the intent extra, not from the payload. Null or empty
                // means the resource setting in showNotification decides.
                showHeader = intent.getStringExtra("showHeader");
            } catch (Exception e) {
                VisitorLogger.log(ERROR, LOG_TAG, "Error21 = " + e, 0);
            }
            showNotification();
        }
    }
}
