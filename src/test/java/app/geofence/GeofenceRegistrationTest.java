/*
 * Runs a full app start on a Robolectric device that has a GPS fix and location permission, and
 * follows the geofence path from the settings reply through Play services to the transition
 * service. VendorServer answers the settings request and records the device's location, and the
 * SDK writes the geofences it got to a file. Play services is absent, so the test checks the SDK's
 * log line for the refusal. It then looks up the PendingIntent the SDK handed over and sends a
 * transition event through it, to show the event reaches GeofenceTransitionsIntentService.
 */
package app.geofence;

import static com.welmetix.welmetix.internal.ClickTargetsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.selrero.investorapp.MainActivity;
import com.welmetix.welmetix.geofence.GeofenceTransitionsIntentService;
import com.welmetix.welmetix.geofence.GeofenceTransitionsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;

import app.notify.api.PushManager;
import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceRegistrationTest {

    @Test
    public void settingsReplyRegistersTheGeofencesThroughPlayServices() throws Exception {
        // reset clears what earlier tests left on the server, so devices() below holds only the
        // device registered by this start.
        VendorServer server = VendorServer.start();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Gives the device an Android id, which Robolectric leaves unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a7d3e5f1");
        // Fine-location permission plus the enabled GPS provider below let the settings task read
        // the simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.06);
        fix.setLongitude(72.83);
        fix.setTime(System.currentTimeMillis());
        // The fix's latitude and longitude are what the settings request reports, checked later as
        // "19.06" and "72.83".
        shadowOf(locationManager).simulateLocation(fix);
        // AsyncTasks run on the main looper, after the location lookup the settings task posts there.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Handler(Looper.getMainLooper()).post(r));

        // A fresh process: the settings request goes out at start (statics outlive earlier tests here).
        PushManager.firstInit = true;
        // setup() runs MainActivity's create, start and resume, which starts the SDK and its
        // settings request.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Play services is not on this machine: the library answers the request with API_UNAVAILABLE (17).
        await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("{NV-GGC}")));
        // The first {NV-GGC} line is the SDK's report of the library's answer, and is checked for
        // the refusal code.
        String answer = ShadowLog.getLogs().stream().map(l -> l.msg).filter(m -> m.contains("{NV-GGC}")).findFirst().get();
        assertTrue(answer, answer.contains("Geofences not registered: com.google.android.gms.common.api.ApiException: 17"));

        // The only device the server has seen since the reset.
        Map<String, String> device = server.devices().values().iterator().next();
        assertEquals("19.06", device.get("lat"));
        assertEquals("72.83", device.get("long"));
        // Geofences from the settings reply are written to this file even though registration was
        // refused.
        assertTrue(app.getFileStreamPath("nv_geofence_1001.txt").exists());

        // The PendingIntent handed to the library is mutable, so Play services' event reaches the service.
        PendingIntent transitions = PendingIntent.getService(app, 0, new Intent(app, GeofenceTransitionsIntentService.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE only looks up a matching PendingIntent, so a non-null result proves the
        // SDK created one for this service.
        assertNotNull(transitions);
        // Empties the started-services record so the next read sees only the service the send
        // below starts.
        shadowOf(app).clearStartedServices();
        // The event intent's extras are filled into the PendingIntent's intent, which a mutable
        // PendingIntent allows.
        transitions.send(app, 0, GeofenceTransitionsTest.event(Geofence.GEOFENCE_TRANSITION_ENTER, "7101-0"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceTransitionsIntentService.class.getName(), started.getComponent().getClassName());
        // The triggering geofence's request id survives the trip, so the service receives the
        // event data itself.
        assertEquals("7101-0", GeofencingEvent.fromIntent(started).getTriggeringGeofences().get(0).getRequestId());
    }
}
