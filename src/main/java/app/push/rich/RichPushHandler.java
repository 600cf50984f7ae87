/*
 * Shows a rich push as a big-picture notification with an optional downloaded large icon and up to
 * two action buttons, and falls back to a standard notification when the image can't be loaded.
 * Control passes along a chain. processIntent checks the extras, parseRichPush chooses the image
 * source, and loadRichImage loads the image, on the calling thread for carousel pushes and on a
 * thread pool otherwise. onRichImageReady and downloadIcon then fetch the icon, applyRichContent
 * copies the payload into fields, and buildRichNotification builds the notification and posts it.
 * Each step reads fields that earlier steps set. fallbackToStandard rewrites the original intent
 * and hands it to NotificationActionHandler.
 */
package app.push.rich;

import app.autostart.ChannelCreator;
import app.autostart.NotificationPayload;

import app.device.AppIconLoader;
import app.device.NvUtils;

import app.log.VisitorLogger;

import app.callbacks.BitmapCallback;
import app.notify.images.BitmapLoadTask;

import app.push.action.NotificationActionHandler;

import com.welmetix.welmetix.AppResources;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class RichPushHandler {
    public final String LOG_TAG = "NV-DRP";
    public Context context;
    public Bundle extras;
    /**
     * nid must parse as a decimal integer for postNotification. iconUrl is set in parseRichPush,
     * and the other strings in applyRichContent.
     */
    public String nid, message, title, tag, summary, sound, target, iconUrl;
    /**
     * Each label pairs with a URL. A button is shown only when both are non-empty.
     */
    public String button1Label, button1Url;
    public String button2Label, button2Url;
    /**
     * The app icon, used as the large icon only when no downloaded icon is available.
     */
    public Bitmap largeIcon;
    public AppIconLoader largeIconLoader;
    public NvUtils nvUtils;
    public ChannelCreator builderFactory;
    /**
     * These three are built in applyRichContent for the keys "default", "button1" and "button2".
     */
    public PendingIntent defaultIntent;
    public PendingIntent button1Intent;
    public PendingIntent button2Intent;
    /**
     * Set in parseRichPush when the extras contain "bigImgBitmap", and read in loadRichImage to
     * choose loading on the calling thread.
     */
    public boolean isCarousel = false;

    public Notification notification;
    /**
     * Kept so that fallbackToStandard can rewrite this same intent and dispatch it again.
     */
    public Intent intent;

    public RichPushHandler(Context context) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, "Rich-1", 2);
        this.context = context;
        largeIconLoader = new AppIconLoader(context);
        nvUtils = new NvUtils(this.context);
        builderFactory = new ChannelCreator();
    }

    public void processIntent(Intent intent) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, "Rich-2", 2);
        this.intent = intent;
        try {
            if (intent != null) {
                extras = intent.getExtras();
                // Missing or empty extras stop here and no fallback is made, so nothing is shown.
                if (extras == null || extras.isEmpty()) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error1 = Data in Intent found NULL/Empty.", 0);
                } else {
                    parseRichPush();
                }
            } else
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error2 = Intent found NULL/Empty.", 0);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error3 = " + e, 0);
        }
    }

    public final void parseRichPush() {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, "Rich-3", 2);
        try {
            // The payload is parsed from the extras bundle captured in processIntent, not from the
            // intent itself.
            NotificationPayload pushData = new NotificationPayload(context, extras);
            boolean parsed = pushData.parseExtras();
            if (parsed) {
                nid = pushData.getNotificationId();
                // Downloaded later as the large icon, in downloadIcon.
                iconUrl = pushData.getIcon();
                String richPushUrl;
                // Carousel pushes carry their image reference under "bigImgBitmap".
                if (extras.containsKey("bigImgBitmap")) {
                    isCarousel = true;
                    richPushUrl = extras.getString("bigImgBitmap");
                } else {
                    richPushUrl = pushData.getBigImageUrl();
                }
                // Reached only after a successful parse. A parse failure logs Error4 and posts
                // nothing, with no fallback.
                loadRichImage(pushData, richPushUrl);
            } else
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error4 = Rich Push data parsing failed.", 0);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error5 = " + e, 0);
        }
    }

    public final void loadRichImage(final NotificationPayload payload, final String bigImgUrl) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, "Rich-4 -> NID = " + nid, 2);
        try {
            // A null or empty image reference goes straight to the standard fallback.
            if (bigImgUrl != null && bigImgUrl.isEmpty() == false) {
                try {
                    if (isCarousel) {
                        // The carousel image is loaded on the calling thread through
                        // nvUtils.loadBitmap with the "CrouselFolder" folder name, and the chain
                        // continues at once.
                        Bitmap bigImage = nvUtils.loadBitmap(bigImgUrl,"CrouselFolder");
                        onRichImageReady(bigImage, payload);
                    } else {
                        BitmapLoadTask task = new BitmapLoadTask(
                                new BitmapCallback() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bigImage) {
                                        onRichImageReady(bigImage,payload);
                                    }
                                });
                        // This method returns right away; the chain resumes in onBitmapLoaded once
                        // the task delivers the image.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{bigImgUrl});
                    }
                }catch(Exception e){
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG,"Error6 = "+e, 0);
                    fallbackToStandard();
                }
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error7 = No RichImage URL is found for NID = " + nid + ".", 2);
                fallbackToStandard();
            }
        }catch(Exception e){
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG,"Error8 = "+e, 0);
            fallbackToStandard();
        }
    }

    /**
     * Falls back only when the image is null. An exception from downloadIcon is logged, but
     * fallBack stays 0, so nothing is posted.
     */
    public final void onRichImageReady(final Bitmap bigImage, final NotificationPayload payload) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, "Rich-8 -> NID = " + nid, 2);
        // Set to 1 only when the image is null, which is the only case that triggers the fallback
        // in the finally block.
        int fallBack = 0;
        try {
            if (bigImage != null) {
                downloadIcon(payload,bigImage);
            } else {
                fallBack = 1;
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error17 = RichImage downloading failed for NID = " + nid + ".", 2);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error18 = " + e, 0);
        }finally {
            if(fallBack==0)
                return;
            else
                fallbackToStandard();
        }
    }

    public final void downloadIcon(final NotificationPayload payload, final Bitmap bigPicture) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, "Rich-5 -> NID = " + nid, 2);
        // This flag starts true and is cleared before the task is created. If creating or starting
        // the task throws, neither branch continues, and nothing is built.
        boolean fallbackNeeded = true;
        try {
            if (iconUrl != null && iconUrl.isEmpty() == false) {
                fallbackNeeded = false;
                BitmapCallback listener = new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        applyRichContent(payload, bigPicture, bitmap);
                    }
                };
                BitmapLoadTask task = new BitmapLoadTask(listener);
                // The loaded icon goes on as bigPictureIcon; buildRichNotification uses the app
                // icon when it is null.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{iconUrl});
            } else
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error9 = Push Icon not found for NID = " + nid, 0);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error10 = " + e, 0);
        }

        // Without an icon URL the chain continues right away on the current thread, with no
        // downloaded icon.
        if (fallbackNeeded)
            applyRichContent(payload, bigPicture, null);
    }

    /**
     * Synchronized on this instance, as fallbackToStandard is, so the two never run at the same
     * time on one handler. It writes the shared fields that buildRichNotification reads.
     */
    public final synchronized void applyRichContent(final NotificationPayload payload,
                                               final Bitmap bigPicture, final Bitmap bigPictureIcon) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, "Rich-6 -> NID = " + nid, 2);
        try {
            title = payload.getTitle();
            tag = payload.getTag();
            message = payload.getMessage();
            summary = payload.getSummary();
            sound = payload.getSound();

            button1Label = payload.getButtonOneTitle();
            button1Url = payload.getButtonOneUrl();
            button2Label = payload.getButtonTwoTitle();
            button2Url = payload.getButtonTwoUrl();

            // The app icon is loaded on every call so that a fallback large icon exists if the
            // icon download gave nothing.
            largeIcon = largeIconLoader.loadAppIcon(context.getPackageManager(), context.getPackageName());
            target = payload.getTarget();
            // All three intents are built even when the buttons will not be shown.
            defaultIntent = payload.buildPendingIntent("default", true);
            button1Intent = payload.buildPendingIntent("button1", true);
            button2Intent = payload.buildPendingIntent("button2", true);
            buildRichNotification(bigPicture, bigPictureIcon);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error11 = " + e, 0);
        }
    }

    public final void buildRichNotification(final Bitmap bigPicture, Bitmap bigPictureIcon) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, "Rich-7 -> NID = " + nid, 2);
        NotificationCompat.Builder builder;
        try {
            String channel;
            try {
                // Bundle.getString returns null for a missing key; only a null extras bundle
                // throws here, which gives an empty channel name.
                channel = extras.getString("channel");
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error21 = " + e, 0);
                channel = "";
            }
            // If anything in this first block fails, the method returns without posting and
            // without falling back.
            builder = builderFactory.buildNotification(context, channel, "");
            builder.setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(AppResources.drawable.sm_push_logo)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setShowWhen(true)
                    .setColor(builderFactory.getAccentColor(context));

            if (bigPictureIcon != null) {
                builder.setLargeIcon(bigPictureIcon);
            } else {
                builder.setLargeIcon(largeIcon);
            }
            if (summary != null && !summary.isEmpty()) {
                // The summary goes into the sub text, while the message is reused below as the
                // big-picture summary.
                builder.setSubText(summary);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error16 = " + e, 0);
            return;
        }

        try {
            NotificationCompat.BigPictureStyle bigLargeStyle = new NotificationCompat.BigPictureStyle();
            if (message != null && !message.isEmpty()) {
                bigLargeStyle.setSummaryText(message);
            }
            // bigPicture is non-null on every path shown, because onRichImageReady goes on only
            // with a loaded image.
            bigLargeStyle.bigPicture(bigPicture);
            builder.setStyle(bigLargeStyle);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error12 = " + e, 0);
        }

        try {
            int resId = 0;
            Boolean setDefault = Boolean.FALSE;
            // The small icon is resolved by name. The string resource "nv_monoImageName" holds a
            // drawable name: if it holds "ic_mono" and that drawable exists, it is used. Otherwise
            // the drawable "sm_push_logo" is looked up. If neither resolves, the icon set on the
            // builder above stays.
            int monoImageNameId = context.getResources().getIdentifier("nv_monoImageName", "string", context.getPackageName());
            if (monoImageNameId != 0) {
                final String monoImageName = context.getString(monoImageNameId);
                resId = context.getResources().getIdentifier(monoImageName, "drawable", context.getPackageName());
                if (resId != 0) {
                    builder.setSmallIcon(resId);
                } else {
                    setDefault = Boolean.TRUE;
                }
            } else {
                setDefault = Boolean.TRUE;
            }
            if (setDefault == Boolean.TRUE) {
                resId = context.getResources().getIdentifier("sm_push_logo", "drawable", context.getPackageName());
                if (resId != 0) {
                    builder.setSmallIcon(resId);
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error13 = " + e, 0);
        }

        try {
            // applyVibration returns the builder, and the rest of the method keeps using that
            // returned builder.
            builder = builderFactory.applyVibration(context, builder, extras);
            Uri soundUri = builderFactory.getSoundUri(context, sound);
            builder.setSound(soundUri);
            // This first build is replaced by the final one below. The content intent and the
            // actions are added after it, so only the final build carries them.
            notification = builder.build();
            try {
                builder.setContentIntent(defaultIntent);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error14 = " + e, 0);
            }

            try {
                // A button is added only when both its label and its URL are non-empty. The URL
                // only gates the button; it is not otherwise used.
                if (button1Label != null && button1Url != null && !button1Label.isEmpty() && !button1Url.isEmpty()) {
                    // Action icon 0 gives the button no icon.
                    builder.addAction(0, button1Label, button1Intent);
                }
                if (button2Label != null && button2Url != null && !button2Label.isEmpty() && !button2Url.isEmpty()) {
                    builder.addAction(0, button2Label, button2Intent);
                }
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error15 = " + e, 0);
            }
            notification = builder.build();
            // posting happens only after a successful final build; any exception above skips it.
            postNotification();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error16 = " + e, 0);
        }
    }

    // Re-dispatches the push as a standard (type 1) notification without images.
    public final synchronized void fallbackToStandard() {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG,"Rich-9 -> NID = " + nid, 2);
        try {
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, "Go for Standard.. for NID = " + nid, 0);
            intent.putExtra("bigImgBitmap", "");
            intent.putExtra("bigUrl", "");
            intent.putExtra("type", "1");
            // The modified intent is handed on, with its image extras cleared and type "1" set.
            NotificationActionHandler notificationActionHandler = new NotificationActionHandler(context);
            notificationActionHandler.showNotification(intent);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error19 = " + e, 0);
        }
    }

    public final void postNotification() {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, LOG_TAG, "Rich-10 -> NID = " + nid, 2);
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A null manager posts nothing and logs nothing.
            if (manager != null) {
                if (tag != null && !tag.isEmpty()) {
                    // If nid does not parse (for example "abc"), the exception is logged as
                    // Error20, with no fallback at this stage.
                    manager.notify(tag, Integer.parseInt(nid), notification);
                } else {
                    manager.notify(Integer.parseInt(nid), notification);
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error20 = " + e, 0);
        }
    }
}
