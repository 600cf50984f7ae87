package com.welmetix.welmetix.push;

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

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.welmetix.welmetix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.List;

import stubs.VendorServer;

/** The services behind a shown push's controls, started from the PendingIntents the push carries. */
@RunWith(RobolectricTestRunner.class)
public class ClickServicesTest {
    VendorServer server;
    Application app;

    @Before
    public void setUp() {
        server = VendorServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The PendingIntent a tap on that view of the RemoteViews sends. */
    static PendingIntent onClick(RemoteViews views, int viewId) throws Exception {
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (List<?>) actions.get(views)) {
            if (!action.getClass().getSimpleName().equals("SetOnClickResponse")) continue;
            Field id = action.getClass().getSuperclass().getDeclaredField("mViewId");
            id.setAccessible(true);
            if (id.getInt(action) != viewId) continue;
            Field response = action.getClass().getDeclaredField("mResponse");
            response.setAccessible(true);
            Object r = response.get(action);
            Field pi = r.getClass().getDeclaredField("mPendingIntent");
            pi.setAccessible(true);
            return (PendingIntent) pi.get(r);
        }
        return null;
    }

    @Test
    public void carouselNextAndPreviousShowTheOtherImages() throws Exception {
        String carousel = "[{\"d\":\"" + image("c1.png", 0xFFFF0000) + "\",\"k\":\"1\",\"v\":\"https://a.example/1\"},"
                + "{\"d\":\"" + image("c2.png", 0xFF00FF00) + "\",\"k\":\"1\",\"v\":\"https://a.example/2\"},"
                + "{\"d\":\"" + image("c3.png", 0xFF0000FF) + "\",\"k\":\"1\",\"v\":\"https://a.example/3\"}]";
        show(payload("4201", "type", "6", "crousel", carousel, "url", "https://a.example/0", "target", "1"));
        Notification n = shown(null, 4201);
        assertNotNull(n);
        fire(onClick(n.contentView, R.id.nv_carouselNext));
        RemoteViews views = shown(null, 4201).contentView;
        assertEquals("https://a.example/2", shadowOf(onClick(views, R.id.nv_carouselFrameImages)).getSavedIntent().getStringExtra("url"));
        fire(onClick(views, R.id.nv_carouselNext));
        views = shown(null, 4201).contentView;
        assertEquals("https://a.example/3", shadowOf(onClick(views, R.id.nv_carouselFrameImages)).getSavedIntent().getStringExtra("url"));
        fire(onClick(views, R.id.nv_carouselPrevious));
        views = shown(null, 4201).contentView;
        assertEquals("https://a.example/2", shadowOf(onClick(views, R.id.nv_carouselFrameImages)).getSavedIntent().getStringExtra("url"));
    }
}
