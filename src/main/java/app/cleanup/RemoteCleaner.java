/*
 * Builds a NotificationCenterManager on PushManager's shared context and reports an empty center
 * by passing null for the unread count and for each of the five center values.
 */
package app.cleanup;

import app.notifications.NotificationCenterManager;
import app.notify.api.PushManager;

/**
 * Tells the app's count listeners that the center is empty: unread count 0 and zero for the total
 * and every tab, the same answer NotificationCenter gives for an empty server list.
 */
public class RemoteCleaner {

    public static void clear() {
        NotificationCenterManager manager = new NotificationCenterManager(PushManager.getContext());
        manager.updateUnreadCount(null);
        manager.notifyCenterCounts(null, null, null, null, null);
    }
}
