/*
 * Reads the stored geofence list and registers each valid entry with Play services. Each becomes a
 * circular, never-expiring ENTER and EXIT geofence whose transitions go to
 * GeofenceHandler.transitionsIntent. Registration starts from the constructor. When
 * GeofenceHandler.registerGeofence has set pendingRemoval, the add waits for that removal to
 * finish, so the earlier geofences are dropped before the new ones are added.
 */
package app.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.device.NvUtils;
import app.log.VisitorLogger;
import app.network.ConfigReader;

/**
 * Registers the geofences of the stored list nv_geofence_<bid>.txt (written by SettingsTask from
 * the settings response). Each entry is a push payload with its place: "latitude", "longitude"
 * and "radius" (metres). Its request id is "<nid>-<index in the list>", from which
 * GeofenceTransitionsIntentService takes the nid on ENTER and EXIT.
 */
public class GeofenceGetConfig {

    public final String logTag = "NV-GGC";

    public Context context;
    public SharedPreferences prefs;
    public String fileName;

    public GeofenceGetConfig(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
        // The bid from ConfigReader wins; the stored "bid" preference is used only when it is 0.
        // If both are 0, the file looked for is nv_geofence_0.txt.
        int bid = new ConfigReader(context).getBid();
        if (bid == 0) {
            bid = prefs.getInt("bid", 0);
        }
        fileName = "nv_geofence_" + bid + ".txt";
        // The constructor does the whole registration; no separate call is needed.
        register();
    }

    public void register() {
        try {
            if (!context.getFileStreamPath(fileName).exists()) {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "No geofence list " + fileName + ".", 1);
                return;
            }
            JSONArray list = new NvUtils(context).readJsonArray(context, fileName, 1);
            ArrayList<Geofence> geofences = new ArrayList<>();
            // A null list leaves geofences empty, and the method returns below.
            for (int i = 0; list != null && i < list.length(); i++) {
                try {
                    JSONObject entry = list.getJSONObject(i);
                    // The index is the entry's position in the whole list, so a skipped entry does
                    // not shift the ids of later ones. A missing nid, latitude, longitude or
                    // radius makes getString or getDouble throw, and that entry alone is skipped.
                    geofences.add(new Geofence.Builder()
                            .setRequestId(entry.getString("nid") + "-" + i)
                            .setCircularRegion(entry.getDouble("latitude"), entry.getDouble("longitude"), (float) entry.getDouble("radius"))
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build());
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Skipped geofence entry " + i + ": " + e, 0);
                }
            }
            if (geofences.isEmpty()) {
                return;
            }
            // With INITIAL_TRIGGER_ENTER, a device that is already inside a fence when it is added
            // gets an ENTER at once.
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(geofences)
                    .build();
            final int count = geofences.size();
            final GeofencingClient client = LocationServices.getGeofencingClient(context);
            final PendingIntent transitions = GeofenceHandler.transitionsIntent(context);
            Task<Void> removal = GeofenceHandler.pendingRemoval;
            // Without a pending removal, the add starts at once. Otherwise continueWithTask starts
            // it once the removal completes, whether the removal succeeded or failed.
            Task<Void> adding = removal == null ? client.addGeofences(request, transitions)
                    : removal.continueWithTask(done -> client.addGeofences(request, transitions));
            // Only the outcome of the add is reported. These listeners run later, after register
            // has returned.
            adding.addOnSuccessListener(unused -> VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, count + " geofence(s) registered.", 1))
                    .addOnFailureListener(e -> VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Geofences not registered: " + e, 1));
        } catch (SecurityException e) {
            // Catches a permission error thrown while the add is being started. A failure reported
            // later goes to the failure listener above.
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Geofences not registered, no location permission: " + e, 1);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }
}
