/*
 * Checks what happens when a shown push's controls are tapped. Each test posts a push through
 * ClickTargetsTest's helpers. It pulls the PendingIntent bound to a view out of the notification's
 * RemoteViews by reflection and fires it. Then it inspects the reposted notification, the requests
 * the VendorServer stub received, or whether the notification is gone. setUp clears the stub's
 * records and makes AsyncTask work run inline on the calling thread, so background steps finish
 * before the assertions.
 */
package com.welmetix.welmetix.push;

import static com.welmetix.welmetix.internal.ClickTargetsTest.await;
import static com.welmetix.welmetix.internal.ClickTargetsTest.fire;
import static com.welmetix.welmetix.internal.ClickTargetsTest.image;
import static com.welmetix.welmetix.internal.ClickTargetsTest.payload;
import static com.welmetix.welmetix.internal.ClickTargetsTest.show;
import static com.welmetix.welmetix.internal.ClickTargetsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.Notification;
import android.app.PendingIntent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.push.crousel.UpdateCrouselPN;
import com.welmetix.welmetix.push.rate.UpdateRatingPN;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.VendorServer;

/** The services behind a shown push's controls, started from the PendingIntents the push carries. */
@RunWith(RobolectricTestRunner.class)
public class ClickServicesTest {
    VendorServer server;
    Application app;

    @Before
    public void setUp() {
        // One stub server is used for the whole run; reset drops requests recorded by earlier
        // tests.
        server = VendorServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Runnable::run executes every AsyncTask synchronously, so downloads and redraws complete
        // within fire().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The PendingIntent a tap on that view of the RemoteViews sends. */
    static PendingIntent onClick(RemoteViews views, int viewId) throws Exception {
        // Reads private platform fields: the mActions list, entries whose class is
        // SetOnClickResponse, the view id in the superclass's mViewId, then
        // mResponse.mPendingIntent. A rename of any of these fields on the platform breaks the
        // lookup.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (List<?>) actions.get(views)) {
            if (!action.getClass().getSimpleName().equals("SetOnClickResponse")) continue;
            Field id = action.getClass().getSuperclass().getDeclaredField("mViewId");
            id.setAccessible(true);
            // Skips click actions bound to other views; the first action for viewId wins.
            if (id.getInt(action) != viewId) continue;
            Field response = action.getClass().getDeclaredField("mResponse");
            response.setAccessible(true);
            Object r = response.get(action);
            Field pi = r.getClass().getDeclaredField("mPendingIntent");
            pi.setAccessible(true);
            return (PendingIntent) pi.get(r);
        }
        // No click action is bound to that view.
        return null;
    }

    @Test
    public void carouselNextAndPreviousShowTheOtherImages() throws Exception {
        // Three items, each with an image, a click kind and a url; the urls tell which item the
        // frame shows.
        String carousel = "[{\"d\":\"" + image("c1.png", 4, 4) + "\",\"k\":\"1\",\"v\":\"https://a.example/1\"},"
                + "{\"d\":\"" + image("c2.png", 4, 4) + "\",\"k\":\"1\",\"v\":\"https://a.example/2\"},"
                + "{\"d\":\"" + image("c3.png", 4, 4) + "\",\"k\":\"1\",\"v\":\"https://a.example/3\"}]";
        show(payload("4201", "type", "6", "crousel", carousel, "url", "https://a.example/0", "target", "1", "journeyInfo", "j-7"));
        Notification n = shown(null, 4201);
        assertNotNull(n);
        // getSavedIntent reads the intent without sending it, so these checks do not change the
        // carousel.
        Intent next = shadowOf(onClick(n.contentView, R.id.nv_carouselNext)).getSavedIntent();
        assertEquals(UpdateCrouselPN.class.getName(), next.getComponent().getClassName());
        assertEquals("j-7", next.getStringExtra("journeyInfo"));
        // Next moves from item 1 to item 2, and the redraw is a new notification, so the views are
        // read again from shown().
        fire(onClick(n.contentView, R.id.nv_carouselNext));
        RemoteViews views = shown(null, 4201).contentView;
        assertEquals("https://a.example/2", shadowOf(onClick(views, R.id.nv_carouselFrameImages)).getSavedIntent().getStringExtra("url"));
        fire(onClick(views, R.id.nv_carouselNext));
        views = shown(null, 4201).contentView;
        assertEquals("https://a.example/3", shadowOf(onClick(views, R.id.nv_carouselFrameImages)).getSavedIntent().getStringExtra("url"));
        // Trace: 1, next gives 2, next gives 3, previous gives 2 again, so the frame url ends in
        // 2.
        fire(onClick(views, R.id.nv_carouselPrevious));
        views = shown(null, 4201).contentView;
        assertEquals("https://a.example/2", shadowOf(onClick(views, R.id.nv_carouselFrameImages)).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void ratingStarTapColoursTheStarsAndSubmitSendsTheRating() throws Exception {
        RemoteViews drawn = ratingShown(payload("4202", "type", "8", "bigUrl", image("rate.png", 5, 5),
                "ratingApi", "https://push.sdkvendor.example/rate?askReview=0", "npsRatingApi", "https://push.sdkvendor.example/rating?nid=4202&score="));
        assertEquals(R.layout.rating_push, drawn.getLayoutId());
        // apply inflates real views, so text and visibility can be read from the RemoteViews.
        View drawnViews = drawn.apply(app, new FrameLayout(app));
        assertEquals("T4202", ((TextView) drawnViews.findViewById(R.id.rating_title)).getText().toString());
        assertEquals(View.VISIBLE, drawnViews.findViewById(R.id.rating_bigImg).getVisibility());
        // A star tap reposts the notification; the old RemoteViews is not updated, so
        // bigContentView is fetched again.
        fire(onClick(drawn, R.id.rating_star3));
        RemoteViews views = shown(null, 4202).bigContentView;
        View shownViews = views.apply(app, new FrameLayout(app));
        int selected = app.getColor(R.color.nvRatingSelectColor);
        // Stars up to the tapped one take the selected colour, and star 4 keeps the unselected
        // one.
        assertEquals(selected, ((TextView) shownViews.findViewById(R.id.rating_star3)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.nvRatingUnSelectColor), ((TextView) shownViews.findViewById(R.id.rating_star4)).getCurrentTextColor());

        Activity handler = (Activity) fire(onClick(views, R.id.rating_submit));
        // Advances the main looper 200 ms so the submit's delayed steps run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(handler.isFinishing());
        // The score is appended to npsRatingApi, which ends in "score=", so star 3 sends score=3.
        assertTrue(server.requests().stream().anyMatch(r -> r.get("path").equals("/rating") && "3".equals(r.get("score"))));
        assertTrue(server.stats().stream().anyMatch(s -> "clicks".equals(s.get("statsType")) && "4202".equals(s.get("nid"))));
        // After submitting, the notification is cancelled.
        assertNull(shown(null, 4202));

        // Without askReview=0 the rating page is opened instead.
        handler = (Activity) fire(onClick(ratingShown(payload("4205", "type", "8", "ratingApi", "https://push.sdkvendor.example/rate?s=")), R.id.rating_submit));
        assertEquals("https://push.sdkvendor.example/rate?s=0", shadowOf(handler).getNextStartedActivity().getDataString());
    }

    /** Shows a rating push: the push work hands it to UpdateRatingPN, which draws the stars. */
    RemoteViews ratingShown(JSONObject payload) throws Exception {
        show(payload);
        // The push work hands off by starting a service, so the test waits until a start is
        // recorded.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateRatingPN.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built and
        // its start command is run by hand.
        Robolectric.buildService(UpdateRatingPN.class, started).create().startCommand(0, 1);
        return shown(null, payload.getInt("nid")).bigContentView;
    }

    @Test
    public void stickyCloseCancelsTheStickyPush() throws Exception {
        // Builds four slots, each with a title, url, click kind and image.
        StringBuilder slots = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            slots.append(i > 1 ? "," : "").append("{\"t\":\"S").append(i).append("\",\"v\":\"https://a.example/s").append(i)
                    .append("\",\"k\":\"1\",\"d\":\"").append(image("s" + i + ".png", 4, 4)).append("\"}");
        }
        show(payload("4203", "type", "11", "icon", image("logo.png", 4, 4),
                "crousel", "{\"sticky_push\":[" + slots + "],\"crossButton\":\"1\"}"));
        // The sticky push is posted under its own fixed id, not the payload's nid.
        Notification sticky = shown(null, 1123);
        assertNotNull(sticky);
        // With crossButton "1", layoutFive is the close control, and tapping it must remove the
        // sticky notification.
        fire(onClick(sticky.contentView, R.id.layoutFive));
        assertNull(shown(null, 1123));
    }

    @Test
    public void gifPushCloseCancelsItAndSwipeStopsItsFrames() throws Exception {
        JSONObject gif = payload("4204", "type", "5",
                "crousel", "[{\"d\":\"" + image("g1.png", 4, 4) + "\"},{\"d\":\"" + image("g2.png", 4, 4) + "\"}]");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        show(gif);
        Notification n = shown(null, 4204);
        // Cancelling and then sending deleteIntent is what a swipe does; five seconds of looper
        // time show that no later frame reposts it.
        manager.cancel(4204);
        fire(n.deleteIntent);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shown(null, 4204));

        show(gif);
        n = shown(null, 4204);
        // The last action is the gif push's Close button.
        fire(n.actions[n.actions.length - 1].actionIntent);
        assertNull(shown(null, 4204));
        // Frame cycling would repost within this time, so the second null check shows the cycle
        // stopped.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shown(null, 4204));
    }
}
