/*
 * Passes the alarm intent of a scheduled push that is now due on to PushManager, so the push is
 * handled as if it had just arrived.
 */
package com.welmetix.welmetix.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.VisitorLogger;
import app.notify.api.PushManager;

/**
 * Fired by the alarm of a scheduled push ("time" in seconds). The alarm intent carries the push
 * extras without "time", and they go back to NVPushWorkManager, which now shows the push.
 */
public class ScheduledPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-SPR", "Scheduled push is due.", 1);
        // The application context is given to the PushManager singleton rather than the receiver's
        // short-lived context.
        PushManager.getInstance(context.getApplicationContext()).handlePushPayload(intent);
    }
}
