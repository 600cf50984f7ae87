/*
 * Records device identity and reads permission status: registerDeviceId stores the platform
 * ANDROID_ID in plain preferences, setUuid publishes a user id to PushManager, and
 * PermissionChecker wraps permission lookups.
 */
package app.network;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import app.log.VisitorLogger;
import app.notify.api.PushManager;
import app.prefs.PlainPrefs;

/**
 * Device identity + permission probing.
 */
public abstract class DeviceUtils {

    public static void registerDeviceId(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-C", "DeviceID = " + androidId, 1);
        // Logged first, then stored under the key "ANDROID_ID" for later reads.
        new PlainPrefs(ctx).putString("ANDROID_ID", androidId);
    }

    public static void setUuid(String uuid) {
        try {
            // An empty uuid is logged and leaves currentUserId unchanged; a null uuid throws here
            // and is caught and logged below.
            if (!uuid.isEmpty()) {
                PushManager.currentUserId = uuid;
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-C", "Found uuid info NULL.", 2);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-C", "Error1 = " + e, 0);
        }
    }

    /** Permission probes. */
    public abstract static class PermissionChecker {

        public static int checkFineLocation(Context context) {
            // Each probe returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED from
            // ContextCompat rather than a boolean.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        public static int checkCoarseLocation(Context context) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        public static int checkWriteStorage(Context context) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }
}
