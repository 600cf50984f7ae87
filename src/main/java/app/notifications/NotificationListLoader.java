package app.notifications;

import android.content.Context;

import app.device.NvUtils;
import app.log.VisitorLogger;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Refills the in-memory center list at SDK start from nv_push_notifications.txt, the copy of the
 * last center answer that NotificationCenter writes.
 */
public class NotificationListLoader {
    public final String logTag = "NV-NLL";
    public Context context;

    public NotificationListLoader(Context context) {
        this.context = context;
    }

    public void load(ArrayList list) {
        try {
            // Checked first, because readJsonArray waits a second when the file is missing.
            if (context != null && context.getFileStreamPath("nv_push_notifications.txt").exists()) {
                JSONArray stored = new NvUtils(context).readJsonArray(context, "nv_push_notifications.txt", 1);
                new NotificationListParser(context).parseNotifications(stored, list);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }
}
