/*
 * Drives GeofenceTransitionsIntentService with transition intents shaped like the ones Play
 * services delivers, then checks what reaches the NotificationManager and the VendorServer stats.
 * setUp writes brand 1001's geofence list to nv_geofence_1001.txt, and single tests may overwrite
 * that file. event() builds the intent. deliver() runs the service synchronously and then idles
 * the main looper so the AsyncTasks it posted finish. views() counts the views stats recorded for
 * a nid, and the held-back cases are set up through PlainPrefs keys before delivery.
 */
package com.welmetix.welmetix.geofence;

import static com.welmetix.welmetix.internal.ClickTargetsTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.welmetix.welmetix.internal.NVClickHandler;
import com.welmetix.welmetix.push.crousel.UpdateCrouselPN;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.device.NvUtils;
import app.prefs.PlainPrefs;
import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionsTest {
    /**
     * Extra key for the transition type. The error intent in the block test reuses it without any
     * geofence list.
     */
    private static final String TRANSITION = "com.google.android.location.intent.extra.transition";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = VendorServer.start();
        server.reset();
        // AsyncTasks (image downloads, the views stat) run on the main looper, so idling it finishes them.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Handler(Looper.getMainLooper()).post(r));
        // The pushes for geofence events are looked up in this file, so each test starts from the
        // server's geofence list. Tests that need other pushes overwrite it afterwards.
        new NvUtils(app).writeFile("nv_geofence_1001.txt", VendorServer.JSON.toJson(server.brand("1001").get("geofences")));
    }

    /** The event as Play services fills it into the registered PendingIntent. */
    public static Intent event(int transition, String... requestIds) {
        // Each geofence travels as the marshalled bytes of its Parcel, one byte[] per request id.
        // Ids look like "7101-0", and the part before the hyphen matches the nid of the push the
        // test expects.
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : requestIds) {
            Parcelable geofence = (Parcelable) new Geofence.Builder().setRequestId(id).setCircularRegion(19.0596, 72.8295, 200)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
            Parcel parcel = Parcel.obtain();
            geofence.writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            // The Parcel is recycled only after marshall() has copied its bytes out.
            parcel.recycle();
        }
        // The triggering location sits at the geofence's own centre.
        Location fix = new Location("fused");
        fix.setLatitude(19.0596);
        fix.setLongitude(72.8295);
        return new Intent().putExtra(TRANSITION, transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", fix);
    }

    private void deliver(Intent event) {
        // onHandleIntent is called directly on the test thread, so the service's own work is done
        // when it returns. The idle then runs what it posted to the main looper, which setUp made
        // the AsyncTask executor.
        Robolectric.buildService(GeofenceTransitionsIntentService.class, event).create().get().onHandleIntent(event);
        ShadowLooper.idleMainLooper();
    }

    private int views(String nid) {
        // This counts rather than just checks, so a push shown twice gives 2, as the end of the
        // block test expects.
        return (int) server.stats().stream().filter(s -> "views".equals(s.get("statsType")) && nid.equals(s.get("nid"))).count();
    }

    @Test
    public void enterShowsTheStandardPushAndSendsItsViewsStat() {
        deliver(event(Geofence.GEOFENCE_TRANSITION_ENTER, "7101-0"));
        // The branch push from brand 1001's list is shown under tag "branch" with nid 7101 as its
        // id. Its tap goes to NVClickHandler and is marked as a geofence click.
        Notification shown = shadowOf(nm).getNotification("branch", 7101);
        assertEquals("Near our branch", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NVClickHandler.class.getName(), click.getComponent().getClassName());
        assertEquals("7101", click.getStringExtra("nid"));
        assertEquals("source-geofence", click.getStringExtra("sourceOfClick"));
        assertEquals(1, views("7101"));
        // The views stat is the only stat sent here, so index 0 carries the push's sid.
        assertEquals("1", server.stats().get(0).get("sid"));
    }

    @Test
    public void carouselNextOpensTheCarouselServiceAndBigPictureFollows() throws Exception {
        String a = image("a.png", 8, 8), b = image("b.png", 8, 8);
        // Replaces the list with a carousel push (7301, type 3, two slides) and a big-picture push
        // (7201, type 2). Both image URLs come from image(), so the downloads succeed.
        new NvUtils(app).writeFile("nv_geofence_1001.txt", "[{\"nid\":\"7301\",\"sid\":\"3\",\"type\":\"3\",\"title\":\"Funds\",\"message\":\"New funds\",\"target\":\"1\","
                + "\"url\":\"investorapp://funds\",\"actionParams\":\"[]\",\"crousel\":[{\"k\":\"1\",\"v\":\"investorapp://a\",\"d\":\"" + a
                + "\"},{\"k\":\"1\",\"v\":\"investorapp://b\",\"d\":\"" + b + "\"}]},"
                + "{\"nid\":\"7201\",\"sid\":\"2\",\"type\":\"2\",\"title\":\"Report\",\"message\":\"Q3\",\"target\":\"1\",\"bigUrl\":\"" + a + "\"}]");
        deliver(event(Geofence.GEOFENCE_TRANSITION_ENTER, "7301-0"));
        Notification carousel = shadowOf(nm).getNotification(7301);
        // On the first slide, Previous has no PendingIntent, while Next starts UpdateCrouselPN as
        // a service.
        assertEquals("Previous", carousel.actions[0].title.toString());
        assertNull(carousel.actions[0].actionIntent);
        assertTrue(shadowOf(carousel.actions[1].actionIntent).isServiceIntent());
        Intent next = shadowOf(carousel.actions[1].actionIntent).getSavedIntent();
        assertEquals(UpdateCrouselPN.class.getName(), next.getComponent().getClassName());
        // Running one service command with Next's saved intent replaces notification 7301 with the
        // next slide in a custom content view, and the title stays the same.
        Robolectric.buildService(UpdateCrouselPN.class, next).startCommand(0, 1);
        Notification slide = shadowOf(nm).getNotification(7301);
        assertNotNull(slide.contentView);
        assertEquals("Funds", slide.extras.getString(Notification.EXTRA_TITLE));

        // The carousel left the geofence list in place, so the next geofence's push is found.
        deliver(event(Geofence.GEOFENCE_TRANSITION_EXIT, "7201-1"));
        Notification big = shadowOf(nm).getNotification(7201);
        // A bigUrl makes 7201 a BigPictureStyle push, even on an exit transition.
        assertEquals(Notification.BigPictureStyle.class.getName(), big.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void eachPushOfOneEventKeepsItsOwnTagAndType() {
        String a = image("a.png", 8, 8);
        String branch = VendorServer.JSON.toJson(server.brand("1001").get("geofences"));
        // substring(1) drops the branch list's opening bracket, so the report entry is spliced in
        // ahead of it: "[" + report + "," + the rest of the branch list.
        new NvUtils(app).writeFile("nv_geofence_1001.txt", "[{\"nid\":\"7201\",\"sid\":\"2\",\"type\":\"2\",\"tag\":\"report\",\"title\":\"Report\","
                + "\"message\":\"Q3\",\"target\":\"1\",\"icon\":\"" + a + "\",\"bigUrl\":\"" + a + "\"}," + branch.substring(1));
        // The report's pictures arrive after the branch push has been handled.
        deliver(event(Geofence.GEOFENCE_TRANSITION_ENTER, "7201-0", "7101-0"));
        // Both pushes come from one event. The report keeps its own tag and sends type "2" in its
        // click intent, and the branch push keeps tag "branch".
        Notification report = shadowOf(nm).getNotification("report", 7201);
        assertEquals("2", shadowOf(report.contentIntent).getSavedIntent().getStringExtra("type"));
        assertNotNull(shadowOf(nm).getNotification("branch", 7101));
    }

    @Test
    public void blockWindowCooldownAndOtherEventsHoldThePushBack() {
        PlainPrefs prefs = new PlainPrefs(app);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // A dwell transition shows nothing, and neither does an intent with gms_error_code and no
        // geofences. The size assert below covers both of these as well.
        deliver(event(Geofence.GEOFENCE_TRANSITION_DWELL, "7101-0"));
        deliver(new Intent().putExtra(TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER).putExtra("gms_error_code", 1000));
        // The block is counted in minutes: 60 set, the last event 10 minutes ago.
        prefs.putLong("nv_blockGeofencePushForHours", 60);
        prefs.putString("nv_GeoTransactionalEventStoredDate", format.format(new Date(System.currentTimeMillis() - 10 * 60000)));
        // Only 10 minutes have passed since the stored event, which is under the 60 set, so this
        // enter is held back with no notification and no views stat.
        deliver(event(Geofence.GEOFENCE_TRANSITION_ENTER, "7101-0"));
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, views("7101"));

        // 61 minutes is past the 60-minute block, so the exit event is shown.
        prefs.putString("nv_GeoTransactionalEventStoredDate", format.format(new Date(System.currentTimeMillis() - 61 * 60000)));
        deliver(event(Geofence.GEOFENCE_TRANSITION_EXIT, "7101-0"));
        assertEquals(1, shadowOf(nm).size());

        // Shown again within two hours: held back; two hours on: shown.
        nm.cancelAll();
        // The showing just above recorded 7101's time, so this enter falls inside two hours and is
        // held back.
        deliver(event(Geofence.GEOFENCE_TRANSITION_ENTER, "7101-0"));
        assertEquals(0, shadowOf(nm).size());
        // Stamping 7101's last showing 121 minutes ago puts it past the two-hour limit, so the
        // push is shown again.
        prefs.putString("nv_GeofenceNidAndTime", "[{\"nv_nid\":\"7101\",\"nv_time\":" + (System.currentTimeMillis() - 121 * 60000) + "}]");
        deliver(event(Geofence.GEOFENCE_TRANSITION_ENTER, "7101-0"));
        assertEquals(1, shadowOf(nm).size());
        // Only the two pushes actually shown sent views stats; the held ones sent none.
        assertEquals(2, views("7101"));
    }
}
