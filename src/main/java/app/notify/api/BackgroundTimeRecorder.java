package app.notify.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.device.NvUtils;
import app.prefs.PlainPrefs;

/**
 * Records each activity that comes to the front with NvUtils.recordActivityName (the screen name
 * that the SDK's requests carry), counts the app's started activities and, when the last one stops,
 * stores the time the app went to the background as "nv_app_bg_time" (ms), which
 * VisitorCookieStore.expireStaleData reads on the next start.
 */
public class BackgroundTimeRecorder implements Application.ActivityLifecycleCallbacks {

    public static Application registeredWith;
    public int startedActivities = 0;

    /**
     * Registers once per application; PushManager.initializeSdk calls it before its activity starts.
     */
    public static void register(Context context) {
        Application application = (Application) context.getApplicationContext();
        if (registeredWith != application) {
            registeredWith = application;
            application.registerActivityLifecycleCallbacks(new BackgroundTimeRecorder());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        NvUtils.recordActivityName(activity);
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities == 0) {
            new PlainPrefs(activity).putLong("nv_app_bg_time", System.currentTimeMillis());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
