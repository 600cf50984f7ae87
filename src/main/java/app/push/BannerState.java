package app.push;

import android.content.Context;

import org.json.JSONArray;

import app.ad.AdData;
import app.ad.InAppManager;
import app.log.VisitorLogger;
import app.notify.api.PushManager;
import app.prefs.PlainPrefs;

/**
 * State of an in-app banner being shown (see app.ad.BannerHolder), and the reset of the stored
 * banner history when the server reports a new visitor.
 */
public class BannerState {

    public final String logTag = "NV-BS";

    public Context context;
    public InAppManager manager;
    public AdData notification;
    /** 0 for HTML / web content, 1 for an image. */
    public int contentType;
    public String activeNotificationId;

    public BannerState(Context context) {
        this.context = context;
    }

    /**
     * Clears the banner history kept for the previous visitor, so the new one starts from zero:
     * the daily show counters and their date, and the viewed and clicked ids. With clearHoldBacks
     * the never-show list, the snoozes and this session's hold-backs go as well.
     */
    public void refresh(boolean clearHoldBacks) {
        try {
            PlainPrefs prefs = new PlainPrefs(context);
            prefs.removeKey("NotificationLists");
            prefs.removeKey("currentDate");
            prefs.removeKey("ViewedIds");
            prefs.removeKey("ClickedIds");
            if (clearHoldBacks) {
                prefs.removeKey("NeverShowList");
                prefs.removeKey("NV_ClosedNotificationList");
                if (PushManager.pendingPayloads != null) {
                    PushManager.pendingPayloads = new JSONArray();
                }
            }
            activeNotificationId = null;
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "InApp banner history cleared for the new visitor.", 0);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }
}
