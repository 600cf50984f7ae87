/*
 * Sets up Android notification channels and prepares notification builders, using channels only on
 * API 26 and later. buildNotification chooses a channel id and calls createDefaultChannel when it
 * falls back; the id is either the fixed "general_notification" or one read from JSON by
 * resolveChannelId and parseDefaultChannelId. createChannel registers a fully specified channel
 * with help from toOreoImportance and getSoundUri. The other helpers supply the accent colour,
 * small icon and vibration for a builder. The class holds no mutable state, so its methods may be
 * called in any order.
 */
package app.autostart;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import org.json.JSONObject;

import app.device.AppIconLoader;
import app.log.VisitorLogger;
import androidx.core.app.NotificationCompat;

public class ChannelCreator {

    public final String logTag = "NV-NB";


    /**
     * Creates the fallback channel "general_notification" only when the system does not already
     * have it, so repeated calls from buildNotification and NotificationChannelManager are
     * harmless. Below API 26, or without a NotificationManager, it does nothing. The channel has
     * high importance, red lights, no vibration or badge, the default notification sound and
     * public lock-screen visibility.
     */
    public void createDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (notificationManager.getNotificationChannel("general_notification") == null) {
                    NotificationChannel defaultNC = new NotificationChannel("general_notification", "General Notification", NotificationManager.IMPORTANCE_HIGH);
                    defaultNC.setDescription("General Notification(s)");
                    defaultNC.enableLights(true);
                    defaultNC.setLightColor(Color.RED);
                    defaultNC.enableVibration(false);
                    defaultNC.setShowBadge(false);
                    defaultNC.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
                    defaultNC.setBypassDnd(false);
                    defaultNC.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    defaultNC.setImportance(NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(defaultNC);
                } else {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Default Channel is already created. So, no need to create it again.!!", 2);
                }
            }
        }
    }

    /**
     * Registers one channel from explicit settings on API 26 and later, and does nothing below
     * that or when NotificationManager is unavailable. Optional settings are applied only when
     * they mean something: the description and group when non-empty, the light colour when lights
     * are on, and the vibration pattern when vibration is on.
     */
    public void createChannel(Context context, String channelId, String channelName, String description, String soundName, int importance, int lightColor, boolean showBadge, boolean bypassDnd, boolean vibrationEnabled, long[] patternArray, boolean lightsEnabled, String groupId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, toOreoImportance(importance));

            if (null != description && !description.isEmpty()) {
                mChannel.setDescription(description);
            }

            mChannel.enableLights(lightsEnabled);

            if (lightsEnabled) {
                mChannel.setLightColor(lightColor);
            }

            mChannel.enableVibration(vibrationEnabled);

            if (vibrationEnabled) {
                mChannel.setVibrationPattern(patternArray);
            }

            mChannel.setShowBadge(showBadge);

            if (null != groupId && !groupId.isEmpty()) {
                mChannel.setGroup(groupId);
            }

            // A sound is always set: the packaged sound when soundName resolves, otherwise the
            // default notification sound, both played with notification usage.
            Uri soundUri = getSoundUri(context, soundName);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            mChannel.setSound(soundUri, audioAttributes);
            mChannel.setBypassDnd(bypassDnd);

            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notifManager) {
                notifManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Returns the six levels NONE (0) through MAX (5) unchanged and maps any other value to
     * IMPORTANCE_DEFAULT; for example, 7 or -1 becomes 3.
     */
    public final int toOreoImportance(int importance) {
        switch (importance) {
            case NotificationManager.IMPORTANCE_DEFAULT:
                //Default Importance:
                return NotificationManager.IMPORTANCE_DEFAULT;
            case NotificationManager.IMPORTANCE_HIGH:
                //High Importance:
                return NotificationManager.IMPORTANCE_HIGH;
            case NotificationManager.IMPORTANCE_LOW:
                //Low Importance:
                return NotificationManager.IMPORTANCE_LOW;
            case NotificationManager.IMPORTANCE_MAX:
                //Max Importance:
                return NotificationManager.IMPORTANCE_MAX;
            case NotificationManager.IMPORTANCE_MIN:
                //Min Importance:
                return NotificationManager.IMPORTANCE_MIN;

            case NotificationManager.IMPORTANCE_NONE:
                //No Importance:
                return NotificationManager.IMPORTANCE_NONE;
        }
        return NotificationManager.IMPORTANCE_DEFAULT;
    }

    /**
     * Reads "id" from JSON text, so {"id":"promo"} gives "promo". Empty text, an object without
     * "id", malformed JSON or a null argument all give "general_notification"; for null, the
     * NullPointerException is caught and logged.
     */
    public final String parseDefaultChannelId(String jsonString) {
        String defaultChannelName = "general_notification";
        try{
            if (!jsonString.isEmpty()) {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject.length() > 0 && jsonObject.has("id")) {
                    defaultChannelName = jsonObject.getString("id");
                    return defaultChannelName;
                }
            }
        }catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Default Channel Config Error = "+e, 1);
        }
        return defaultChannelName;
    }

    /**
     * On API 26+, the three update push types always use "general_notification". Any other type
     * uses the id from resolveChannelId, but only if the app already has that channel; otherwise
     * it uses "general_notification". Whenever that fallback is chosen, createDefaultChannel makes
     * sure the channel exists before the builder is returned. Below API 26, a builder without a
     * channel is returned. Null comes back when NotificationManager is missing or a step throws,
     * for example for a null pushTypeKey, so callers must check for it.
     */
    public NotificationCompat.Builder buildNotification(Context context, String channelConfig,String pushTypeKey) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    boolean needForDefault = true;
                    String channelId = "general_notification";
                    if(pushTypeKey.equals("UpdateNotificationService") || pushTypeKey.equals("UpdateCrouselPN") || pushTypeKey.equals("UpdateRatingPN")){
                        channelId = "general_notification";
                        needForDefault = true;
                    }else {
                        channelId = resolveChannelId(channelConfig);
                        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
                        VisitorLogger.log(VisitorLogger.LogLevel.DEBUG, logTag, "Channel Details => " + notificationChannel, 0);
                        if (notificationChannel != null) {
                            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Corresponding to ChannelID = " + channelId + " passed in NV-Panel, CHANNEL is found in the App.", 1);
                            needForDefault = false;
                        } else {
                            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Corresponding to ChannelID = " + "general_notification" + " passed in NV-Panel, NO CHANNEL is found in the App.\nSo, WelmeTix' Default Channel will be used.", 1);
                            channelId = "general_notification";
                            needForDefault = true;
                        }
                    }
                    if (needForDefault) {
                        createDefaultChannel(context);
                    }
                    return new NotificationCompat.Builder(context, channelId);
                } else {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = Notification Manager is found NULL.", 1);
                }
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Channel Config Error9 = " + e, 1);
            }
        } else {
            return new NotificationCompat.Builder(context);
        }
        return null;
    }

    /**
     * Prefers the "id" inside the "client" value, which is parsed again as JSON. Without one, it
     * takes the "id" inside the "default" value through parseDefaultChannelId. For example, client
     * {"id":"sales"} gives "sales", and no client id plus default {"id":"news"} gives "news". A
     * null or empty config, missing keys or malformed JSON leave "general_notification".
     */
    public final String resolveChannelId(String channelConfig) {
        String channelId = "general_notification";
        try {
            boolean flag = true;
            JSONObject jsonObject = null;
            if (null != channelConfig && !channelConfig.isEmpty()) {
                jsonObject = new JSONObject(channelConfig);
                if (jsonObject.length() > 0 && jsonObject.has("client")) {
                    String data = jsonObject.getString("client");
                    if (!data.isEmpty()) {
                        JSONObject clientObject = new JSONObject(data);
                        if (clientObject.length() > 0 && clientObject.has("id")) {
                            channelId = clientObject.getString("id");
                            flag = false;
                        }
                    }
                }
            }
            if (flag && jsonObject != null && jsonObject.has("default")) {
                channelId = parseDefaultChannelId(jsonObject.getString("default"));
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error7 = " + e, 1);
        }
        return channelId;
    }


    /**
     * Asks AppIconLoader for the colour named "push_small_icon_background", with "#a03844" as its
     * fallback; if that call throws, the pre-parsed "#a03844" is returned.
     */
    public int getAccentColor(Context context) {
        int color = Color.parseColor("#a03844");
        try {
            color = new AppIconLoader(context).getColor("push_small_icon_background", "#a03844");
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
        return color;
    }

    /**
     * The string resource "nv_monoImageName" holds a drawable name, which is then looked up. If
     * either lookup finds nothing (getIdentifier returns 0), the drawable "sm_push_logo" is used
     * instead. The result is 0 when that drawable is missing too or when a lookup throws.
     */
    public int getSmallIconResId(Context context) {
        int identifier = 0;
        try {
            Boolean isDefaultLogo = false;
            int mono = context.getResources().getIdentifier("nv_monoImageName", "string", context.getPackageName());
            if (mono != 0) {
                String smImage = context.getString(mono);
                identifier = context.getResources().getIdentifier(smImage, "drawable", context.getPackageName());
                if (identifier == 0) {
                    isDefaultLogo = true;
                }
            } else {
                isDefaultLogo = true;
            }
            if (isDefaultLogo == true) {
                identifier = context.getResources().getIdentifier("sm_push_logo", "drawable", context.getPackageName());
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
        }
        return identifier;
    }


    /**
     * A non-zero resource id from AppIconLoader becomes an android.resource URI built from the
     * package name and that numeric id; otherwise the default notification sound URI is returned.
     */
    public Uri getSoundUri(Context context, String soundName) {
        int soundResId = new AppIconLoader(context).getSoundResId(soundName);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (soundResId != 0) {
            soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + soundResId);
        }

        return soundUri;
    }


    /**
     * Vibration is applied only when the ringer is in vibrate mode and the bundle's "setVib" is
     * exactly "1"; otherwise the builder comes back untouched. A null bundle keeps "setVib" at
     * "0", so the later containsKey call is reached only when a bundle exists. Every path returns
     * the same builder instance.
     */
    public NotificationCompat.Builder applyVibration(Context appContext, NotificationCompat.Builder mBuilder, Bundle dataBundle) {

        String isVibrationEnable = "0";
        try {
            if (dataBundle != null && dataBundle.containsKey("setVib")) {
                isVibrationEnable = dataBundle.getString("setVib");
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(appContext, VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }


        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && (isVibrationEnable != null && isVibrationEnable.equals("1"))) {
            try {
                if (dataBundle.containsKey("vibMode")) {
                    String vibData = dataBundle.getString("vibMode");
                    // A custom value such as "p(0,500,200,500)" becomes [0, 500, 200, 500] and is
                    // played straight on the Vibrator, with -1 meaning no repeat, rather than
                    // being set on the builder.
                    if (vibData != null && !vibData.isEmpty() && vibData.startsWith("p(")) {
                        String pattern = vibData.substring(vibData.indexOf("(") + 1, vibData.lastIndexOf(")"));
                        String[] timings = pattern.split(",");
                        long[] VIB_PATTERN = new long[timings.length];
                        for (int i = 0; i < timings.length; i++) {
                            // Long.parseLong does not trim, so "p(0, 500)" throws here and the
                            // catch returns the builder with no vibration.
                            VIB_PATTERN[i] = Long.parseLong(timings[i]);
                        }
                        Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null && vibrator.hasVibrator()) {
                            vibrator.vibrate(VIB_PATTERN, -1);
                        }
                        return mBuilder;
                    }
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(appContext, VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
                return mBuilder;
            }
            // Used when "vibMode" is absent or not in the p(...) form: five 1000 ms entries,
            // alternating wait and vibrate times.
            long[] VIB_PATTERN = new long[]{1000, 1000, 1000, 1000, 1000};
            mBuilder.setVibrate(VIB_PATTERN);
        }
        return mBuilder;
    }






}
