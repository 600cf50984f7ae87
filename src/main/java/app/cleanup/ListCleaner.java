/*
 * A static helper that touches only PushManager's shared id list. It skips the list when it is
 * null, and it always logs, even when nothing was cleared.
 */
package app.cleanup;

import app.log.VisitorLogger;
import app.notify.api.PushManager;

/**
 * Empties the SDK's in-memory notification-center list once the user has deleted its last row.
 */
public class ListCleaner {

    public static void clear() {
        if (PushManager.notificationIds != null) {
            PushManager.notificationIds.clear();
        }
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-LC", "Center list cleared.", 0);
    }
}
