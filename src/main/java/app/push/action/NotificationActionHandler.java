package app.push.action;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.push.rate.UpdateRatingPN;

import org.json.JSONArray;
import org.json.JSONObject;

import app.autostart.ChannelCreator;
import app.autostart.NotificationPayload;
import app.device.NvUtils;
import app.log.VisitorLogger;
import app.network.BitmapUtils;
import app.callbacks.BitmapCallback;
import app.notify.images.BitmapLoadTask;

/**
 * Two push jobs that start from the push intent alone.
 * With (context, intent), handle() starts a rating push (type 8): the "icon" and "bigUrl" images
 * are stored as hex in the app file "rating_<nid>" as [{"rate_icon":..,"rate_rich":..}], then
 * UpdateRatingPN renders the stars from the push extras passed as "bundle".
 * With (context), showNotification(intent) posts a standard push (title, big text, up to two
 * buttons) under the push tag and nid, then swaps in the large icon named by "icon".
 */
public class NotificationActionHandler {

    public final String logTag = "NV-NAH";
    public Context context;
    public Intent intent;
    public JSONObject logPayload = new JSONObject();

    public NotificationActionHandler(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public NotificationActionHandler(Context context) {
        this.context = context;
    }

    public void handle() {
        try {
            final NotificationPayload pushData = new NotificationPayload(context, intent);
            if (!pushData.parseExtras()) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error1 = Rating push data parsing failed.", 0);
                return;
            }
            final String nid = pushData.getNotificationId();
            logPayload.put("PUSH-NID", nid);
            final Bundle extras = intent.getExtras();
            final String channel = pushData.getChannelName();
            final String icon = pushData.getIcon();
            final String bigUrl = pushData.getBigImageUrl();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject media = new JSONObject();
                        String iconHex = null;
                        if (icon.endsWith(".jpg") || icon.endsWith(".jpeg") || icon.endsWith(".png")) {
                            iconHex = BitmapUtils.downloadBitmapHexWithLog(icon, logPayload);
                        } else if (!icon.isEmpty()) {
                            int iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                            if (iconId != 0) {
                                iconHex = BitmapUtils.bitmapToHex(BitmapFactory.decodeResource(context.getResources(), iconId));
                            }
                        }
                        if (iconHex != null) {
                            media.put("rate_icon", iconHex);
                        }
                        if (!bigUrl.isEmpty()) {
                            String richHex = BitmapUtils.downloadBitmapHexWithLog(bigUrl, logPayload);
                            if (richHex != null) {
                                media.put("rate_rich", richHex);
                            }
                        }
                        new NvUtils(context).writeFile("rating_" + nid, new JSONArray().put(media).toString());

                        Intent ratingIntent = new Intent(context, UpdateRatingPN.class);
                        ratingIntent.putExtra("bundle", extras);
                        ratingIntent.putExtra("channel", channel);
                        context.startService(ratingIntent);
                    } catch (Exception e) {
                        VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0, logPayload);
                    }
                }
            }).start();
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
    }

    public void showNotification(Intent pushIntent) {
        try {
            final NotificationPayload pushData = new NotificationPayload(context, pushIntent);
            if (!pushData.parseExtras()) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error4 = Push data parsing failed.", 0);
                return;
            }
            final String nid = pushData.getNotificationId();
            final String tag = pushData.getTag();
            logPayload.put("PUSH-NID", nid);
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Going for Standard Push", 1);

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = buildStandardNotification(pushData, pushIntent.getExtras());
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(pushData.getMessage())).setShowWhen(true);
            post(notificationManager, tag, nid, builder.build());

            // A drawable name is swapped in at once; an image URL is downloaded first. Without
            // either, the app icon set above stays.
            String icon = pushData.getIcon();
            if (icon.endsWith(".jpg") || icon.endsWith(".jpeg") || icon.endsWith(".png")) {
                new BitmapLoadTask(new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            builder.setLargeIcon(bitmap);
                            post(notificationManager, tag, nid, builder.build());
                        } else {
                            VisitorLogger.logWithData(VisitorLogger.LogLevel.INFO, logTag, "\"icon\" not downloaded. So, AppIcon is displayed.", 0, logPayload);
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{icon});
            } else if (!icon.isEmpty()) {
                int iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                if (iconId != 0) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId));
                    post(notificationManager, tag, nid, builder.build());
                }
            }
        } catch (Exception e) {
            VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0, logPayload);
        }
    }

    /**
     * The part every push built here shares: channel (pushTypeKey as for ChannelCreator), title,
     * text, accent colour, small icon, summary and the body tap.
     */
    public NotificationCompat.Builder buildNotification(NotificationPayload pushData, String pushTypeKey) {
        ChannelCreator channelCreator = new ChannelCreator();
        NotificationCompat.Builder builder = channelCreator.buildNotification(context, pushData.getChannelName(), pushTypeKey);
        builder.setContentTitle(pushData.getTitle()).setContentText(pushData.getMessage()).setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH).setColor(channelCreator.getAccentColor(context))
                .setContentIntent(pushData.buildPendingIntent("default", true));
        int smallIcon = channelCreator.getSmallIconResId(context);
        if (smallIcon != 0) {
            builder.setSmallIcon(smallIcon);
        }
        if (!pushData.getSummary().isEmpty()) {
            builder.setSubText(pushData.getSummary());
        }
        return builder;
    }

    /**
     * A standard push (also the GIF push's frame): the shared part plus the large icon, the
     * push's vibration and sound, and up to two buttons.
     */
    public NotificationCompat.Builder buildStandardNotification(NotificationPayload pushData, Bundle extras) {
        ChannelCreator channelCreator = new ChannelCreator();
        NotificationCompat.Builder builder = buildNotification(pushData, "").setLargeIcon(pushData.getLargeIcon());
        builder = channelCreator.applyVibration(context, builder, extras);
        builder.setSound(channelCreator.getSoundUri(context, pushData.getSound()));
        if (!pushData.getButtonOneTitle().isEmpty() && !pushData.getButtonOneUrl().isEmpty()) {
            builder.addAction(0, pushData.getButtonOneTitle(), pushData.buildPendingIntent("button1", true));
        }
        if (!pushData.getButtonTwoTitle().isEmpty() && !pushData.getButtonTwoUrl().isEmpty()) {
            builder.addAction(0, pushData.getButtonTwoTitle(), pushData.buildPendingIntent("button2", true));
        }
        return builder;
    }

    /**
     * Posts under the tag when there is one, so a repost replaces the earlier notification.
     */
    public final void post(NotificationManager notificationManager, String tag, String nid, Notification notification) {
        try {
            if (tag != null && !tag.isEmpty()) {
                notificationManager.notify(tag, Integer.parseInt(nid), notification);
            } else {
                notificationManager.notify(Integer.parseInt(nid), notification);
            }
        } catch (Exception e) {
            VisitorLogger.logWithContextAndData(context, VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0, logPayload);
        }
    }
}
