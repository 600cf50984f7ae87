/*
 * A static, stateless helper using PushManager's shared context. If the delete throws, the error
 * is logged as Error1 and the caller carries on as normal.
 */
package app.cleanup;

import app.device.NvUtils;
import app.log.VisitorLogger;
import app.notify.api.PushManager;

/**
 * Deletes the device copy of the last center answer (nv_push_notifications.txt), which
 * NotificationListLoader would otherwise read back at the next SDK start.
 */
public class StoreCleaner {

    public static void clear() {
        try {
            new NvUtils(PushManager.getContext()).deleteFile("nv_push_notifications.txt");
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-SC", "Error1 = " + e, 0);
        }
    }
}
