/*
 * Persists lists in preferences as strings produced by SerializationUtil, reading them back with
 * the same utility. Reads never return null: a missing key falls back to a serialized empty list
 * and any failure leaves an empty list, so callers can iterate the result directly.
 */
package app.network;

import android.content.Context;

import java.util.ArrayList;

import app.log.VisitorLogger;
import app.prefs.PlainPrefs;

/**
 * Tiny wrapper around SharedPreferences for storing serialized lists,
 * notably the push notification list.
 */
public class LocalDataManager {

    public final String logTag = "NV-LDM";

    public Context context;
    public PlainPrefs preferences;

    public LocalDataManager(Context ctx) {
        this.context = ctx;
        preferences = new PlainPrefs(ctx);
    }

    /**
     * Overwrites any earlier value under key; a serialization failure is logged and the old value
     * stays.
     */
    public void saveList(ArrayList list, String key) {
        try {
            preferences.putString(key, SerializationUtil.serialize(list));
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
    }

    public void clearList(String key) {
        ArrayList<Object> empty = new ArrayList<>();
        try {
            // Clearing stores a serialized empty list rather than removing the key, so loadList
            // afterwards returns an empty list.
            preferences.putString(key, SerializationUtil.serialize(empty));
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
    }

    @SuppressWarnings("unchecked")
    public ArrayList loadList(String key) {
        ArrayList result = new ArrayList<>();
        try {
            String serialized = preferences.getPrefs().getString(key, SerializationUtil.serialize(new ArrayList<>()));
            // The cast is unchecked: element types are whatever was saved, so callers must know
            // what the key holds.
            result = (ArrayList) SerializationUtil.deserialize(serialized);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
        return result;
    }

    /** Convenience — the push-notification list. */
    @SuppressWarnings("unchecked")
    public ArrayList loadPushNotifications() {
        ArrayList result = new ArrayList<>();
        try {
            String serialized = preferences.getPrefs().getString(
                    "PushNotificationLists",
                    SerializationUtil.serialize(new ArrayList<>()));
            result = (ArrayList) SerializationUtil.deserialize(serialized);
        } catch (Exception e) {
            // Unlike the other methods, this one logs with the context.
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
        return result;
    }
}
