/*
 * Reads notification channel settings from ChannelConfig objects and registers them with the
 * system on API 26 and later. An instance is used in one of two ways. Built from a Context, it
 * runs createChannels and the group and delete operations, all of which read that Context. Built
 * from a ChannelConfig, through the constructor or build(), it is only a snapshot of that config,
 * read through the getters. createChannels makes one snapshot per config, validates and normalizes
 * it, and hands it to ChannelCreator.createChannel. It falls back to ChannelCreator's default
 * channel when nothing was created.
 */
package app.autostart;

import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import app.log.VisitorLogger;

import java.util.Arrays;
import java.util.Set;

public class NotificationChannelManager {

    public final String logTag = "NV-NCs";
    /**
     * Snapshot copies of one ChannelConfig, filled only by the ChannelConfig constructor; on a
     * Context-built instance they keep Java defaults.
     */
    public String channelName, channelId, description,soundName,groupId;
    public boolean showBadge,bypassDnd,lightsEnabled,vibrationEnabled;
    public int importance,lightColor;
    public long[] vibrationPattern;
    /**
     * Set only by the Context constructor and passed to every system call made by createChannels,
     * createChannelGroup, deleteChannel and deleteChannelGroup; it stays null on config-built
     * instances.
     */
    public Context context;


    /**
     * Copies each of the config's twelve fields once, so later setter calls on that ChannelConfig
     * do not change this instance. The vibration pattern array is shared by reference, and a null
     * config throws NullPointerException.
     */
    public NotificationChannelManager(ChannelConfig channelConfig) {
        channelName = ChannelConfig.getChannelName(channelConfig);
        channelId = ChannelConfig.getChannelId(channelConfig);
        importance = ChannelConfig.getImportance(channelConfig);
        description = ChannelConfig.getDescription(channelConfig);
        lightsEnabled = ChannelConfig.isLightsEnabled(channelConfig);
        lightColor = ChannelConfig.getLightColor(channelConfig);
        showBadge = ChannelConfig.isShowBadge(channelConfig);
        bypassDnd = ChannelConfig.isBypassDnd(channelConfig);
        soundName = ChannelConfig.getSoundName(channelConfig);
        vibrationEnabled = ChannelConfig.isVibrationEnabled(channelConfig);
        vibrationPattern = ChannelConfig.getVibrationPattern(channelConfig);
        groupId = ChannelConfig.getGroupId(channelConfig);
    }

    public NotificationChannelManager(Context context) {
        this.context = context;
    }

    /**
     * Creates one channel per usable config and, if none succeeds, the shared default channel
     * instead. Null entries are skipped. A config is usable when its id and name are non-empty and
     * its importance lies between 0 (IMPORTANCE_NONE) and 5 (IMPORTANCE_MAX), so importance 7 is
     * rejected here rather than reaching toOreoImportance. For example, a set holding one config
     * with an empty name and one valid config creates just the valid channel and no default. A
     * null set throws inside the outer try, and the default channel is then created. Below API 26
     * the method only logs.
     */
    public void createChannels(Set<NotificationChannelManager.ChannelConfig> channelConfigSet) {
        boolean needForDefault = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (channelConfigSet.isEmpty()) {
                    needForDefault = true;
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "No Channel is found. HashMap is Empty. So, Default Channel will be created!!", 0);
                } else {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Channel Set Size Created by User = " + channelConfigSet.size(), 2);
                    if (channelConfigSet.size() <= 0) {
                        needForDefault = true;
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "No Channel is found. HashMap size is 0. So, Default Channel will be created!!", 0);
                    } else {
                        for (ChannelConfig channelConfig : channelConfigSet) {
                            if (channelConfig == null) {
                                continue;
                            }
                            try {
                                NotificationChannelManager notificationChannelManager = new NotificationChannelManager(channelConfig);
                                StringBuilder stringBuilder = new StringBuilder();
                                stringBuilder.append("ChannelID = " + notificationChannelManager.getChannelId());
                                stringBuilder.append("\nChannelName = " + notificationChannelManager.getChannelName());
                                stringBuilder.append("\nImportance = " + notificationChannelManager.getImportance());
                                if (notificationChannelManager.getChannelId() != null && !notificationChannelManager.getChannelId().isEmpty() && notificationChannelManager.getChannelName() != null && !notificationChannelManager.getChannelName().isEmpty() && (notificationChannelManager.getImportance() >= 0 && notificationChannelManager.getImportance() <= 5)) {
                                    String description = notificationChannelManager.getDescription();
                                    // Missing text values, including the literal string "null",
                                    // become empty strings; ChannelCreator.createChannel then
                                    // skips an empty description or group.
                                    if (description == null || description.equals("null")) {
                                        description = "";
                                    }
                                    stringBuilder.append("\nDescription = " + description);
                                    int lightColor = notificationChannelManager.getLightColor();
                                    // A colour of 0, the unset int value, is replaced with
                                    // Color.RED so that enabled lights get a non-zero colour.
                                    if (lightColor == 0) {
                                        lightColor = Color.RED;
                                    }
                                    stringBuilder.append("\nLight Color = " + lightColor);
                                    boolean showBadge = notificationChannelManager.isShowBadge();
                                    stringBuilder.append("\nShow Badge = " + showBadge);
                                    boolean bypassDnd = notificationChannelManager.isBypassDnd();
                                    stringBuilder.append("\nByPassDND = " + bypassDnd);
                                    String soundName = notificationChannelManager.getSoundName();
                                    if (soundName == null || soundName.equals("null")) {
                                        soundName = "";
                                    }
                                    stringBuilder.append("\nSoundName = " + soundName);
                                    boolean vibrationEnabled = notificationChannelManager.isVibrationEnabled();
                                    stringBuilder.append("\nEnable Vibration = " + vibrationEnabled);
                                    long[] vibrationPattern = notificationChannelManager.getVibrationPattern();
                                    // A null pattern becomes an empty array, so both
                                    // Arrays.toString and the channel's vibration setting receive
                                    // an array.
                                    if (vibrationPattern == null) {
                                        vibrationPattern = new long[0];
                                    }
                                    stringBuilder.append("\nVibration Pattern = " + Arrays.toString(vibrationPattern));
                                    boolean lightsEnabled = notificationChannelManager.isLightsEnabled();
                                    stringBuilder.append("\nEnable Lights = " + lightsEnabled);
                                    String groupId = notificationChannelManager.getGroupId();
                                    if (groupId == null || groupId.equals("null")) {
                                        groupId = "";
                                    }
                                    stringBuilder.append("\nGroupID = " + groupId);
                                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Notification Channel Settings >>>>>>>>>\n" + stringBuilder, 0);
                                    try {
                                        // A fresh ChannelCreator per config is enough because it
                                        // keeps no state. A failure here is logged, and the loop
                                        // moves on to the next config with needForDefault
                                        // unchanged.
                                        new ChannelCreator().createChannel(context, notificationChannelManager.getChannelId(), notificationChannelManager.getChannelName(), description, soundName, notificationChannelManager.getImportance(), lightColor, showBadge, bypassDnd, vibrationEnabled, vibrationPattern, lightsEnabled, groupId);
                                        needForDefault = false;
                                    } catch (Exception e) {
                                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
                                    }
                                } else {
                                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error occurred either with ChannelID, ChannelName or its Importance. Re-check again.\nDefault Channel will be created!!", 0);
                                }
                            } catch (Exception e2) {
                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e2, 0);
                                // Unlike a failure inside createChannel, an exception while
                                // reading or validating a config stops the loop, so later configs
                                // are not attempted.
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e3) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e3, 0);
            }
            // Runs after both catch blocks, so an unexpected failure still leaves the general
            // channel in place when nothing else was created.
            if (needForDefault) {
                new ChannelCreator().createDefaultChannel(context);
            }
            return;
        }
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Notification Channel(s) doesn't work below OREO devices..!!", 0);
    }

    /**
     * Registers a channel group that channels can join through ChannelConfig's groupId, on API 26+
     * only. Every Throwable is caught and logged at verbose level, so callers never see a failure,
     * including one caused by a null Context.
     */
    public void createChannelGroup(final String id, final CharSequence name) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notManager == null) {
                    return;
                }
                NotificationChannelGroup notChannelGroup = new NotificationChannelGroup(id, name);
                notManager.createNotificationChannelGroup(notChannelGroup);
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Notification channel group " + name.toString() + " has been created.", 0);
            }
        } catch (Throwable th) {
            VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE, logTag, "Failure creating Notification Channel Group" + th, 0);
        }
    }

    /**
     * Deletes the channel with the given id on API 26+, returning quietly when NotificationManager
     * is unavailable. Like the other Context-based operations, it catches and logs any Throwable.
     */
    public void deleteChannel(final String id) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager == null) {
                    return;
                }
                manager.deleteNotificationChannel(id);
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Notification channel " + id + " has been deleted.", 0);
            }
        } catch (Throwable th) {
            VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE, logTag, "Failure deleting Notification Channel" + th, 0);
        }
    }

    /**
     * Removes the channel group with the given id on API 26+; per the platform, channels in the
     * group are deleted with it. A missing NotificationManager and any Throwable are handled
     * quietly, as in deleteChannel.
     */
    public void deleteChannelGroup(final String id) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager == null) {
                    return;
                }
                manager.deleteNotificationChannelGroup(id);
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Notification channel group " + id + " has been deleted.", 0);
            }
        } catch (Throwable th) {
            VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE, logTag, "Failure deleting Notification Channel Group" + th, 0);
        }
    }

    /**
     * These getters return the snapshot values copied from ChannelConfig; createChannels reads
     * them instead of reading the config directly.
     */
    public final String getChannelName() {
        return channelName;
    }

    public final String getChannelId() {
        return channelId;
    }

    public final int getImportance() {
        return importance;
    }

    public final String getDescription() {
        return description;
    }

    public final boolean isLightsEnabled() {
        return lightsEnabled;
    }

    public final int getLightColor() {
        return lightColor;
    }

    public final boolean isShowBadge() {
        return showBadge;
    }

    public final boolean isBypassDnd() {
        return bypassDnd;
    }

    public final String getSoundName(){ return soundName; }

    public final boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public final long[] getVibrationPattern(){
        return vibrationPattern;
    }

    public final String getGroupId() {
        return groupId;
    }


    /**
     * Mutable settings for one channel, filled through setters or public fields and turned into a
     * snapshot by build() or the NotificationChannelManager constructor. showBadge, bypassDnd and
     * groupId have no setter here, so they stay false or null unless the public fields are
     * assigned.
     */
    public static class ChannelConfig {
        public String channelId, channelName, description, soundName, groupId;
        public boolean showBadge,bypassDnd,lightsEnabled,vibrationEnabled;
        public long[] vibrationPattern;
        public int importance,lightColor;

        /**
         * These static accessors take the config as an argument and are what the manager's
         * constructor uses to copy each field.
         */
        public static String getChannelName(ChannelConfig config) {
            return config.channelName;
        }

        public static String getChannelId(ChannelConfig config) {
            return config.channelId;
        }

        public static long[] getVibrationPattern(ChannelConfig config) {
            return config.vibrationPattern;
        }

        public static String getGroupId(ChannelConfig config) {
            return config.groupId;
        }

        public static int getImportance(ChannelConfig config) {
            return config.importance;
        }

        public static String getDescription(ChannelConfig config) {
            return config.description;
        }

        public static boolean isLightsEnabled(ChannelConfig config) {
            return config.lightsEnabled;
        }

        public static int getLightColor(ChannelConfig config) {
            return config.lightColor;
        }

        public static boolean isShowBadge(ChannelConfig config) {
            return config.showBadge;
        }

        public static boolean isBypassDnd(ChannelConfig config) {
            return config.bypassDnd;
        }

        public static String getSoundName(ChannelConfig config) {
            return config.soundName;
        }

        public static boolean isVibrationEnabled(ChannelConfig config) {
            return config.vibrationEnabled;
        }

        public void setDescription(String channelDescription) {
            description = channelDescription;
        }

        public void setChannelId(String channelID) {
            channelId = channelID;
        }

        public void setChannelName(String channelName) {
            this.channelName = channelName;
        }

        public void setLightsEnabled(boolean lightsEnabled) {
            this.lightsEnabled = lightsEnabled;
        }

        /**
         * Importance is stored as given; createChannels later accepts only values from 0 to 5.
         */
        public void setImportance(int importance) {
            this.importance = importance;
        }

        /**
         * Leaving lightColor at 0 lets createChannels substitute Color.RED.
         */
        public void setLightColor(int lightColor) {
            this.lightColor = lightColor;
        }

        public void setVibrationEnabled(boolean vibrationEnabled) {
            this.vibrationEnabled = vibrationEnabled;
        }

        public void setSoundName(String soundName) {
            this.soundName = soundName;
        }

        /**
         * Stores the caller's array itself, so later changes to that array show up in snapshots
         * taken from this config.
         */
        public void setVibrationPattern(long[] patternArray) { this.vibrationPattern = patternArray; }

        /**
         * Returns a config-only snapshot with a null Context, which suits the getters but not
         * createChannels or the group and delete calls.
         */
        public NotificationChannelManager build() {
            return new NotificationChannelManager(this);
        }
    }
}
