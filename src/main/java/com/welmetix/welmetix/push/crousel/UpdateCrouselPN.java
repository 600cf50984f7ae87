/*
 * Moves a carousel push by one image. It reads the saved image list for the notification id, picks
 * the requested index, rebuilds the custom view around that image and reposts the notification.
 * Every control it wires is a PendingIntent back to this same service, carrying the original
 * extras with a new index. The carousel is therefore a chain of one-shot starts that share state
 * only through those extras and the saved file. A NotificationPayload rebuilt from the extras
 * supplies the tap targets, titles and icon, and NotificationActionHandler builds and posts the
 * result.
 */
package com.welmetix.welmetix.push.crousel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.autostart.NotificationPayload;
import app.device.NvUtils;
import app.log.VisitorLogger;
import app.network.BitmapUtils;
import app.push.action.NotificationActionHandler;

/**
 * Started from the next/previous controls of a carousel push (CarouselPushNotification, or the
 * "Next" of a geofence carousel). It reposts the same notification showing saved image "nextId"
 * (an index into crousel_file_custom_<nid>.txt, counted round the list) and points the controls
 * at the images around it. Type 6 uses the arrows, type 3 the two buttons (Previous/Next). The image tap opens
 * that image's target. Then the service stops itself.
 */
public class UpdateCrouselPN extends Service {

    public final String logTag = "NV-UCPN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start handles exactly one step and then stops, whether it succeeded, logged an error or
     * threw. START_NOT_STICKY stops the system restarting it without an intent, since every step
     * needs its own extras.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getExtras() != null) {
                showImage(intent);
            } else {
                VisitorLogger.logWithContext(this, VisitorLogger.LogLevel.ERROR, logTag, "Error1 => Carousel Intent found NULL.", 0);
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(this, VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    public final void showImage(Intent intent) throws Exception {
        NvUtils nvUtils = new NvUtils(this);
        String nid = intent.getStringExtra("nid");
        // The saved file is the only source of images. A missing or empty list ends the step
        // without posting anything, so the notification already shown stays as it was.
        JSONArray savedImages = nvUtils.readJsonArray(this, "crousel_file_custom_" + nid + ".txt", 1);
        if (savedImages == null || savedImages.length() == 0) {
            VisitorLogger.logWithContext(this, VisitorLogger.LogLevel.ERROR, logTag, "Error3 => No saved carousel image for NID = " + nid, 0);
            return;
        }
        int count = savedImages.length();
        // Wraps any index, negative ones included, into 0..count-1. With 4 images, nextId 5 gives
        // ((5 % 4) + 4) % 4 = 1 and nextId -1 gives ((-1 % 4) + 4) % 4 = 3. A missing extra means
        // image 0.
        int current = ((intent.getIntExtra("nextId", 0) % count) + count) % count;

        // The tap intents come from the payload, rebuilt from the extras with the saved list as
        // the carousel, so image n opens the target saved with it.
        Bundle extras = new Bundle(intent.getExtras());
        extras.putString("actionParams", intent.getStringExtra("actionParamsArray"));
        extras.putString("crousel", savedImages.toString());
        NotificationPayload pushData = new NotificationPayload(this, extras);
        pushData.parseExtras();
        String type = pushData.getType();

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.nv_carousel_push_layout);
        // A geofence carousel saves each image as hex in "d" rather than as a file.
        JSONObject item = savedImages.getJSONObject(current);
        // Items with imageName are loaded from the CrouselFolder files instead.
        Bitmap image = item.has("imageName") ? nvUtils.loadBitmap(item.getString("imageName"), "CrouselFolder") : BitmapUtils.hexToBitmap(item.getString("d"));
        remoteViews.setImageViewBitmap(R.id.nv_carouselFrameImages, image);
        // The click key is one-based, so index 0 opens the target stored under "image1".
        remoteViews.setOnClickPendingIntent(R.id.nv_carouselFrameImages, pushData.buildPendingIntent("image" + (current + 1), false));
        remoteViews.setImageViewBitmap(R.id.nv_carouseSmallIcon, pushData.getLargeIcon());
        int labelRes = getApplicationInfo().labelRes;
        remoteViews.setTextViewText(R.id.nv_carouselAppName, labelRes != 0 ? getString(labelRes) : "");
        // Shows the time this image was drawn, not the time the push arrived, as a 12-hour clock
        // in the US locale.
        remoteViews.setTextViewText(R.id.nv_carouselTime, new SimpleDateFormat("h:mm a", Locale.US).format(new Date()));
        if (!pushData.getSummary().isEmpty()) {
            remoteViews.setTextViewText(R.id.nv_carouselSummary, "\u2022 " + pushData.getSummary());
        }
        if (!isHeaderVisible(intent.getStringExtra("showHeader"))) {
            remoteViews.setViewVisibility(R.id.headerLayout, View.GONE);
        }

        // The first image has no previous control. Next always exists because the following start
        // wraps it: from image 3 of 4, next carries 4, which the modulo turns into 0.
        PendingIntent previous = current > 0 ? carouselIntent(intent, current - 1, 1) : null;
        PendingIntent next = carouselIntent(intent, current + 1, 2);
        // Only type 6 uses the arrow views. Every other type hides both arrows and puts previous
        // and next on the two action buttons further down.
        if (type.equals("6")) {
            remoteViews.setViewVisibility(R.id.nv_carouselPrevious, previous != null ? View.VISIBLE : View.GONE);
            remoteViews.setOnClickPendingIntent(R.id.nv_carouselPrevious, previous);
            remoteViews.setOnClickPendingIntent(R.id.nv_carouselNext, next);
        } else {
            remoteViews.setViewVisibility(R.id.nv_carouselPrevious, View.GONE);
            remoteViews.setViewVisibility(R.id.nv_carouselNext, View.GONE);
        }

        NotificationActionHandler actionHandler = new NotificationActionHandler(this);
        NotificationCompat.Builder builder = actionHandler.buildNotification(pushData, "UpdateCrouselPN");
        // Ongoing keeps the notification from being swiped away while browsing. Only-alert-once
        // keeps each repost from sounding or vibrating again.
        builder.setOngoing(true).setOnlyAlertOnce(true).setCustomContentView(remoteViews);
        builder.setLargeIcon(savedIcon(intent.getStringExtra("crouselSavedIconArray"), nvUtils, pushData.getLargeIcon()));

        String btnTitleOne = pushData.getButtonOneTitle();
        String btnTitleTwo = pushData.getButtonTwoTitle();
        if (type.equals("6")) {
            // A button is added only when it has both a title and a URL. Otherwise its slot in the
            // custom view is hidden, so no empty button shows.
            if (!btnTitleOne.isEmpty() && !pushData.getButtonOneUrl().isEmpty()) {
                PendingIntent button1 = pushData.buildPendingIntent("button1", true);
                builder.addAction(0, btnTitleOne, button1);
                remoteViews.setTextViewText(R.id.nv_carouselActionBtn1, btnTitleOne);
                remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn1, button1);
            } else {
                remoteViews.setViewVisibility(R.id.nv_carouselActionBtn1, View.GONE);
            }
            if (!btnTitleTwo.isEmpty() && !pushData.getButtonTwoUrl().isEmpty()) {
                PendingIntent button2 = pushData.buildPendingIntent("button2", true);
                builder.addAction(0, btnTitleTwo, button2);
                remoteViews.setTextViewText(R.id.nv_carouselActionBtn2, btnTitleTwo);
                remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn2, button2);
            } else {
                remoteViews.setViewVisibility(R.id.nv_carouselActionBtn2, View.GONE);
            }
        } else {
            // Missing titles default to Previous and Next. On the first image, previous is null,
            // so button one is given no intent.
            remoteViews.setTextViewText(R.id.nv_carouselActionBtn1, !btnTitleOne.isEmpty() ? btnTitleOne : "Previous");
            remoteViews.setTextViewText(R.id.nv_carouselActionBtn2, !btnTitleTwo.isEmpty() ? btnTitleTwo : "Next");
            remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn1, previous);
            remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn2, next);
        }

        actionHandler.post((NotificationManager) getSystemService(NOTIFICATION_SERVICE), pushData.getTag(), nid, builder.build());
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Carousel image " + current + " shown for NID = " + nid, 2);
    }

    /**
     * The same extras with another image index; the offset keeps the two request codes apart.
     */
    public final PendingIntent carouselIntent(Intent intent, int imageIndex, int offset) {
        // All incoming extras are copied, so nid, the payload fields and the saved arrays carry
        // forward unchanged. Only nextId differs.
        Intent carouselIntent = new Intent(this, UpdateCrouselPN.class);
        carouselIntent.putExtras(intent.getExtras());
        carouselIntent.putExtra("nextId", imageIndex);
        // Request codes come from the clock, so intents from later steps get codes of their own as
        // long as the time has moved. FLAG_IMMUTABLE means nothing can change the extras when the
        // intent fires.
        return PendingIntent.getService(this, (int) System.currentTimeMillis() + offset, carouselIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * From Android 12 the header is hidden. Otherwise "yes" shows it, another value hides it, and
     * without a value the integer resource nvShowHeaderCustomNotif decides (0 hides).
     */
    public final boolean isHeaderVisible(String showHeader) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return false;
        }
        if (showHeader != null && !showHeader.isEmpty()) {
            return showHeader.equals("yes");
        }
        // getIdentifier returns 0 when the app defines no such resource, and that case counts as
        // showing the header.
        int resId = getResources().getIdentifier("nvShowHeaderCustomNotif", "integer", getPackageName());
        return resId == 0 || getResources().getInteger(resId) != 0;
    }

    public final Bitmap savedIcon(String savedIconArray, NvUtils nvUtils, Bitmap appIcon) {
        try {
            if (savedIconArray != null && !savedIconArray.isEmpty()) {
                // Only the first entry's "icon" name is used. A parse error, a missing key or a
                // bitmap that does not load all fall back to appIcon.
                String iconName = new JSONArray(savedIconArray).getJSONObject(0).getString("icon");
                Bitmap icon = nvUtils.loadBitmap(iconName, "CrouselIconFolder");
                if (icon != null) {
                    return icon;
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
        return appIcon;
    }
}
