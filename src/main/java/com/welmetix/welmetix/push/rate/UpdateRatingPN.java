/*
 * Renders a five-star rating notification and re-renders it whenever a star is tapped.
 * onStartCommand turns the intent's "bundle" extra into a NotificationPayload, and initRating then
 * runs a chain in which each method calls the next: fetchRichMedia, bindStarClicks,
 * bindButtonActions, populateViews, postNotification. The steps share state through the instance
 * fields, which are filled early and read by later steps, so the order matters. Each star's
 * PendingIntent restarts this same service with the same bundle plus that star's number. The
 * notification is then reposted under the same tag and id with that many stars highlighted, and
 * Submit opens NVClickHandler with the current count.
 */
package com.welmetix.welmetix.push.rate;

import app.network.BitmapUtils;

import app.log.VisitorLogger;

import app.autostart.ChannelCreator;
import app.autostart.NotificationPayload;

import app.device.NvUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.NVClickHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;

public class UpdateRatingPN extends Service {

    public final String logTag = "NV-URPN";
    public ChannelCreator pushHelper;
    public NotificationManager notificationManager;
    public NotificationCompat.Builder builder;
    public RemoteViews remoteViews;

    /**
     * Number of highlighted stars. It is only assigned when the start intent carries countStar, so
     * otherwise it keeps its previous value, which is 0 on a fresh instance.
     */
    public int ratingCount;
    public String notificationId, title, message, urlOne, targetOne, sessionId, tag, type, askReview, ratingSelectColor;
    public String submitText, journeyInfo, actionParamsArray, actionExtra, ratingApi, statsUrl;
    /**
     * Starts empty but is replaced in onStartCommand by the intent's "channel" extra, which may be
     * null, before buildNotification reads it.
     */
    public String channel = "";
    public Bitmap iconBitmap, richImage;

    /**
     * Recreated at the start of every onStartCommand; the put in initRating depends on that having
     * happened first.
     */
    public JSONObject logPayload;

    /**
     * Service to update the rating on star click.
     */
    public UpdateRatingPN() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Create Rating Push & configure data.
     */
    public final void initRating(NotificationPayload notificationPayload) {
        try {
            pushHelper = new ChannelCreator();
            builder = pushHelper.buildNotification(this, channel, "");
            // A new RemoteViews is built on each start, so star colours and rich-image visibility
            // are applied from scratch every time.
            remoteViews = new RemoteViews(getPackageName(), R.layout.rating_push);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
        }
        // If any getter here throws, fetchRichMedia and the rest of the chain are skipped, and no
        // notification is posted.
        try {
            notificationId = notificationPayload.getNotificationId();
            logPayload.put("PUSH-NID", notificationId);

            sessionId = notificationPayload.getSessionId();
            tag = notificationPayload.getTag();
            type = notificationPayload.getType();

            title = notificationPayload.getTitle();
            message = notificationPayload.getMessage();

            submitText = notificationPayload.getButtonOneTitle();
            targetOne = notificationPayload.getButtonOneTarget();
            urlOne = notificationPayload.getButtonOneUrl();
            journeyInfo = notificationPayload.getJourneyInfo();
            actionParamsArray = notificationPayload.getActionParams();
            actionExtra = notificationPayload.getActionExtra();

            ratingApi = notificationPayload.getRatingApi();
            askReview = notificationPayload.getAskReviewResult();
            ratingSelectColor = notificationPayload.getRatingSelectColor();

            iconBitmap = notificationPayload.getLargeIcon();
            statsUrl = notificationPayload.getStatsUrl();

            fetchRichMedia();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error7 = " + e, 0);
        }
    }

    public final void fetchRichMedia() {
        try {
            NvUtils nvUtils = new NvUtils(this);
            // The stored array is looked up by notification id, for example nid "42" reads
            // "rating_42". Only its first element is used.
            JSONArray rating = nvUtils.readJsonArray(this, "rating_" + notificationId, 1);
            if (rating != null) {
                JSONObject ratingJson = rating.getJSONObject(0);
                if (ratingJson != null && ratingJson.length() > 0) {
                    if (ratingJson.has("rate_icon")) {
                        String imageHex = ratingJson.getString("rate_icon");
                        if (imageHex != null && !imageHex.isEmpty()) {
                            // A non-empty stored rate_icon replaces the large icon that came with
                            // the payload.
                            iconBitmap = BitmapUtils.hexToBitmap(imageHex);
                        }
                    }

                    if (ratingJson.has("rate_rich")) {
                        String imageHex = ratingJson.getString("rate_rich");
                        if (imageHex != null && !imageHex.isEmpty()) {
                            richImage = BitmapUtils.hexToBitmap(imageHex);
                        }
                    }
                }
            }
        }catch (Exception e) {
            VisitorLogger.logWithData(VisitorLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0, logPayload);
        }

        // This sits outside the try, so a failed read of stored images still continues the chain,
        // with the payload icon and no rich image.
        bindStarClicks();
    }

    /**
     * Bind data to remote view.
     */
    public final void populateViews() {
        try {
            remoteViews.setTextViewText(R.id.rating_title, title);
            remoteViews.setTextViewText(R.id.rating_message, message);
            // iconBitmap is null when neither the payload nor the stored data supplied one.
            remoteViews.setImageViewBitmap(R.id.rating_icon, iconBitmap);

            if (submitText != null && !submitText.isEmpty()) {
                remoteViews.setTextViewText(R.id.rating_submit, submitText);
            } else {
                remoteViews.setTextViewText(R.id.rating_submit, "Submit");
            }
            // The rich frame is only made visible when an image was decoded; otherwise the
            // layout's default visibility stays.
            if (richImage != null) {
                remoteViews.setImageViewBitmap(R.id.rating_bigImg, richImage);
                remoteViews.setViewVisibility(R.id.rating_frame, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rating_bigImg, View.VISIBLE);
            }

            builder
                    .setContentTitle(title)
                    .setContentText(message)
                    .setCustomBigContentView(remoteViews)
                    .setAutoCancel(true)
                    .setVibrate(new long[0])
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setLargeIcon(iconBitmap)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setColor(pushHelper.getAccentColor(this));
            // Posting happens inside this try, so an exception while filling the views or the
            // builder skips posting, and only Error11 is logged.
            postNotification();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error11 = " + e, 0);
        }
    }

    /**
     * Update notification.
     */
    public final void postNotification() {
        try {
            if (notificationManager != null) {
                if (tag != null && !tag.isEmpty()) {
                    // A non-numeric notificationId throws NumberFormatException here. It is
                    // logged, stopSelf below is skipped, and onStartCommand stops the service.
                    notificationManager.notify(tag, Integer.parseInt(notificationId), builder.build());
                } else {
                    // Without a tag the notification is keyed by the parsed id alone, so a tap
                    // reposts over the same entry.
                    notificationManager.notify(Integer.parseInt(notificationId), builder.build());
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found notification manager NULL.", 0);
            }
            stopSelf();//stop the service!
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error12 = " + e, 0);
        }
    }

    /**
     * On Rating Star Click.
     */
    public final void bindStarClicks() {
        try {
            // all default colors
            for (int i = 1; i <= 5; i++) {
                // Resolves the view ids rating_star1 to rating_star5 by name at run time.
                int starResID = getResources().getIdentifier("rating_star" + i, "id", this.getPackageName());
                remoteViews.setTextColor(starResID, getResources().getColor(R.color.nvRatingUnSelectColor));
            }


            // make RatingCount stars highlighted
            for (int i = 1; i <= ratingCount; i++) {
                int starResID = getResources().getIdentifier("rating_star" + i, "id", this.getPackageName());
                if (ratingSelectColor != null && !ratingSelectColor.isEmpty()) {
                    // Color.parseColor throws IllegalArgumentException on a string it cannot
                    // parse. That is caught as Error10, skipping the remaining stars and the
                    // Submit intent, while bindButtonActions still runs.
                    remoteViews.setTextColor(starResID, Color.parseColor(ratingSelectColor));
                } else {
                    remoteViews.setTextColor(starResID, getResources().getColor(R.color.nvRatingSelectColor));
                }
            }

            // Submit opens the NVClickHandler activity and passes the current ratingCount, which
            // is 0 if no star has been tapped yet.
            try {
                Intent intent = new Intent(this, NVClickHandler.class);
                intent.putExtra("tag", tag);
                intent.putExtra("nid", notificationId);
                intent.putExtra("clickType", "1");
                intent.putExtra("rating", ratingCount);
                intent.putExtra("ratingApi", ratingApi);
                intent.putExtra("askReview", askReview);
                intent.putExtra("journeyInfo", journeyInfo);
                intent.putExtra("stats_url", statsUrl);
                intent.putExtra("sourceOfClick", "source-push");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent pi;
                // The request code is the current time in milliseconds cast to int, which keeps
                // its low 32 bits.
                pi = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);

                remoteViews.setOnClickPendingIntent(R.id.rating_submit, pi);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error9 = " + e, 0);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
        }

        bindButtonActions();
    }

    public final void bindButtonActions() {

        // Star taps restart this service with this bundle, and onStartCommand turns it back into a
        // NotificationPayload, so the reposted notification carries the same data.
        Bundle ratingBundle = new Bundle();
        ratingBundle.putString("nid", notificationId);
        ratingBundle.putString("title", title);
        ratingBundle.putString("message", message);

        ratingBundle.putString("btnTitleOne", submitText);
        ratingBundle.putString("btnTargetOne", targetOne);
        ratingBundle.putString("btnUrlOne", urlOne);
        ratingBundle.putString("actionParams", actionParamsArray);
        ratingBundle.putString("actionExtra", actionExtra);
        ratingBundle.putString("tag", tag);
        ratingBundle.putString("journeyInfo", journeyInfo);
        ratingBundle.putString("soundRes", null);

        ratingBundle.putString("ratingApi", ratingApi);
        ratingBundle.putString("ratingSelectColor", ratingSelectColor);
        ratingBundle.putString("sid", sessionId);
        ratingBundle.putString("askReview", askReview);
        ratingBundle.putString("type", type);
        ratingBundle.putString("stats_url", statsUrl);

        // each star needs its own request code, otherwise the same PendingIntent is reused for all stars

        // first star
        try {
            Intent intent = new Intent(this, UpdateRatingPN.class);
            intent.putExtra("countStar", 1);
            intent.putExtra("bundle", ratingBundle);
            PendingIntent pi;
            // With base time t, the five stars get request codes t+1 to t+5. Each star's intent
            // differs only in countStar, which is why the codes must differ.
            pi = PendingIntent.getService(this, (int) System.currentTimeMillis() + 1, intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star1, pi);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error13 = " + e, 0);
        }

        // second star
        try {
            Intent intent = new Intent(this, UpdateRatingPN.class);
            intent.putExtra("countStar", 2);
            intent.putExtra("bundle", ratingBundle);
            PendingIntent pi;
            pi = PendingIntent.getService(this, (int) System.currentTimeMillis() + 2, intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star2, pi);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error14 = " + e, 0);
        }

        // third star
        try {
            Intent intent = new Intent(this, UpdateRatingPN.class);
            intent.putExtra("countStar", 3);
            intent.putExtra("bundle", ratingBundle);
            PendingIntent pi;
            pi = PendingIntent.getService(this, (int) System.currentTimeMillis() + 3, intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star3, pi);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error15 = " + e, 0);
        }

        // fourth star
        try {
            Intent intent = new Intent(this, UpdateRatingPN.class);
            intent.putExtra("countStar", 4);
            intent.putExtra("bundle", ratingBundle);
            PendingIntent pi;
            pi = PendingIntent.getService(this, (int) System.currentTimeMillis() + 4, intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star4, pi);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error16 = " + e, 0);
        }

        // fifth star
        try {
            Intent intent = new Intent(this, UpdateRatingPN.class);
            intent.putExtra("countStar", 5);
            intent.putExtra("bundle", ratingBundle);
            PendingIntent pi;
            pi = PendingIntent.getService(this, (int) System.currentTimeMillis() + 5, intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.rating_star5, pi);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error17 = " + e, 0);
        }


        // Called once all five stars are bound, even if some of the bindings failed and were
        // logged.
        populateViews();
    }

    /**
     * Entry point for both the first render and star taps. Each failure branch only logs, so no
     * notification is posted; the service stops itself either way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VisitorLogger.logWithContext(this, VisitorLogger.LogLevel.INFO, logTag, "Update Rating!!", 2);
        logPayload = new JSONObject();

        try {
            // Each missing piece along this guard chain, whether intent, extras, bundle or parse
            // result, is logged and leaves the notification unposted.
            if (intent != null && intent.getExtras() != null) {
                if (intent.hasExtra("bundle")) {
                    Bundle ratingBundle = intent.getExtras().getBundle("bundle");

                    if (ratingBundle != null) {
                        NvUtils nvUtils = new NvUtils(this);
                        logPayload.put("Payload", nvUtils.bundleToString(ratingBundle, false));

                        NotificationPayload notificationPayload = new NotificationPayload(this, ratingBundle);
                        // When parsing fails, only Error1 is logged and nothing is rendered.
                        if (notificationPayload.parseExtras()) {

                            if (intent.hasExtra("countStar")) {
                                // A missing extra never reaches getIntExtra, so the default of 0
                                // is used only when the extra exists with a non-int value.
                                ratingCount = intent.getIntExtra("countStar", 0);
                            }
                            try {
                                // The star intents built in bindButtonActions carry no "channel"
                                // extra, so on a tap getString returns null and channel becomes
                                // null.
                                channel = intent.getExtras().getString("channel");
                            } catch (Exception e) {
                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error18 = " + e, 0);
                            }

                            initRating(notificationPayload);

                        } else {
                            VisitorLogger.logWithContext(this, VisitorLogger.LogLevel.ERROR, logTag, "Error1 => Rating-Data parsing error.", 0);
                        }

                    } else {
                        VisitorLogger.logWithContext(this, VisitorLogger.LogLevel.ERROR, logTag, "Error2 => Rating Bundle is NULL.", 0);
                    }
                } else {
                    VisitorLogger.logWithContext(this, VisitorLogger.LogLevel.ERROR, logTag, "Error3 => Rating Bundle found NULL.", 0);
                }
            } else {
                VisitorLogger.logWithContext(this, VisitorLogger.LogLevel.ERROR, logTag, "Error4 => Rating Intent found NULL.", 0);
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(this, VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
        }
        // Runs after the whole render chain has returned; the posted notification stays up after
        // the service stops.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
