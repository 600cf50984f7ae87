/*
 * Answers two location questions from LocationManager: whether location is switched on, and which
 * enabled provider has the newest last known fix. Both methods return false or null instead of
 * throwing.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

import app.log.VisitorLogger;

/**
 * Location state for the settings request (lat / long) and for geofence registration.
 */
public class GeofenceChecker {

    public final String logTag = "NV-GC";

    public Context context;

    public GeofenceChecker(Context context) {
        this.context = context;
    }

    /** Whether location is switched on in the device settings. */
    public boolean isLocationEnabled() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A missing LocationManager counts as off. LocationManagerCompat gives the answer on
            // older API levels too.
            return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            return false;
        }
    }

    /**
     * The newest last known fix of the enabled providers, or null when there is none or the app
     * has no location permission.
     */
    public Location getLastLocation() {
        Location newest = null;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // getProviders(true) lists only enabled providers, so an old fix from a disabled
                // provider is never picked.
                for (String provider : locationManager.getProviders(true)) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    // Newer means a larger getTime. On a tie, the provider seen first is kept.
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                }
            }
        } catch (SecurityException e) {
            // A permission error ends the loop. The newest fix found before it is returned, or
            // null if there was none.
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "No location permission: " + e, 0);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
        return newest;
    }
}
