/*
 * Acts on a start intent's integer "id" extra, then stops itself. For 110 it clears
 * GifPushNotifier's static active flag and cancels that class's notification through its static
 * manager, tag and id. For 113 it hands off to GifPushNotifier.handleDismiss. A zero id is only
 * logged.
 */
package com.welmetix.welmetix.push;

import app.log.VisitorLogger;

import app.autostart.GifPushNotifier;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class PushDismissListener extends Service {

    /**
     * The service itself, used as the Context for logging, for the GifPushNotifier lookup and for
     * stopping.
     */
    public Context context = this;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // A missing extra, or the null intent of a sticky restart, gives 0, which is logged
            // below before the service stops itself.
            int id = intent != null ? intent.getIntExtra("id", 0) : 0;
            if (id == 110) {
                try {
                    // The flag is only changed when it is already set, so a null flag stays null.
                    if (GifPushNotifier.isNotificationActive != null) {
                        GifPushNotifier.isNotificationActive = Boolean.FALSE;
                    }
                    if (GifPushNotifier.notificationManager != null) {
                        // Android keys a notification by tag plus id, so a tagged notification
                        // must be cancelled with that same tag.
                        if (GifPushNotifier.notificationTag != null && !GifPushNotifier.notificationTag.isEmpty()) {
                            GifPushNotifier.notificationManager.cancel(GifPushNotifier.notificationTag, GifPushNotifier.notificationId);
                        } else {
                            GifPushNotifier.notificationManager.cancel(GifPushNotifier.notificationId);
                        }
                    }
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, "NV-PDL", "Error1 = " + e, 1);
                }
            }

            if(id == 113 ) {
                GifPushNotifier.getInstance(context).handleDismiss();
            }
            if (id == 0) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, "NV-PDL", "Not Found any id from intent", 0);
            }
            // This runs after every id, including unknown nonzero ones, so the service never stays
            // running after one command.
            context.stopService(new Intent(context, PushDismissListener.class));
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, "NV-PDL", "Error2 = " + e, 1);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent i) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
