package app.cleanup;

import app.callbacks.CountListener;
import app.callbacks.NotificationCenterCallback;
import app.log.VisitorLogger;
import app.notify.api.PushManager;

import org.json.JSONObject;

/**
 * Tells the app's count listeners that the center is empty: unread count 0 and zero for the total
 * and every tab, the same answer NotificationCenter gives for an empty server list.
 */
public class RemoteCleaner {

    public static void clear() {
        CountListener countListener = PushManager.unreadCountCallback;
        if (countListener != null) {
            countListener.onCountChanged(0);
        }
        NotificationCenterCallback centerCallback = PushManager.centerCallback;
        if (centerCallback != null) {
            try {
                JSONObject counts = new JSONObject();
                counts.put("totalCount", 0);
                counts.put("tabOneCount", 0);
                counts.put("tabTwoCount", 0);
                counts.put("tabThreeCount", 0);
                centerCallback.onCenterData(counts);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-RC", "Error1 = " + e, 0);
            }
        }
    }
}
