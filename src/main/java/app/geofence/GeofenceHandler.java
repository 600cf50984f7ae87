/*
 * Checks the location permission and the device location switch. It then starts removing every
 * geofence registered with the shared transitions PendingIntent and stores that task in
 * pendingRemoval, for GeofenceGetConfig to wait on. transitionsIntent builds the same
 * PendingIntent for both the removal and the add.
 */
package app.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.welmetix.welmetix.geofence.GeofenceTransitionsIntentService;

import app.location.GeofenceChecker;
import app.log.VisitorLogger;

/**
 * Gets geofencing ready: checks that the app may use the location and that location is on, and
 * drops the geofences registered from an earlier list before GeofenceGetConfig registers the
 * current one.
 */
public class GeofenceHandler {

    public final String logTag = "NV-GH";

    public Context context;
    /** The removal of the earlier geofences; GeofenceGetConfig adds the new ones after it. */
    public static Task<Void> pendingRemoval;

    public GeofenceHandler(Context context) {
        this.context = context;
    }

    /** True when the geofences of nv_geofence_<bid>.txt can be registered now. */
    public boolean registerGeofence() {
        try {
            // Only fine location is checked. Without it, false is returned before anything is
            // removed.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Geofences not registered: ACCESS_FINE_LOCATION is not granted.", 1);
                return false;
            }
            if (!new GeofenceChecker(context).isLocationEnabled()) {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Geofences not registered: location is off.", 1);
                return false;
            }
            // Removing by PendingIntent drops all geofences that were added with it, whatever
            // their request ids.
            pendingRemoval = LocationServices.getGeofencingClient(context).removeGeofences(transitionsIntent(context));
            return true;
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            // On any exception, pendingRemoval keeps its earlier value, which may be null.
            return false;
        }
    }

    /**
     * Delivers transitions to GeofenceTransitionsIntentService. Mutable from API 31, so that Play
     * services can add the event to it.
     */
    public static PendingIntent transitionsIntent(Context context) {
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 and the same Intent give the same PendingIntent on every call. The
        // removal therefore matches what GeofenceGetConfig added.
        return PendingIntent.getService(context, 0, intent, flags);
    }
}
