package app.notifications;

import android.content.Context;
import android.content.Intent;

import app.callbacks.CountListener;
import app.callbacks.NotificationCenterCallback;
import app.log.VisitorLogger;
import app.notify.api.PushManager;
import app.prefs.PlainPrefs;

import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.interfaces.OnNotificationViewInCenter;
import com.welmetix.welmetix.interfaces.OnTabUnreadPushCountListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unread counts and view bookkeeping for the notification center. A notification is unread until
 * it has been shown in the center: checkViewCount records the ids shown (the rows of the list, or
 * of a tab once it is viewed) in nv_viewed_nid_in_center, and the tab badges count the others.
 */
public class NotificationCenterManager {
    public final String logTag = "NV-NCM";
    /**
     * The list and callback of the latest checkViewCount call.
     */
    public static ArrayList notificationList;
    public static OnNotificationViewInCenter callback;
    public Context context;
    public PlainPrefs prefs;

    public NotificationCenterManager(Context context) {
        this.context = context;
        this.prefs = new PlainPrefs(context);
    }

    /**
     * A null list counts 0. A notification without an id counts as unread.
     */
    public int countUnread(ArrayList list) {
        if (list == null) {
            return 0;
        }
        ArrayList<String> seenIds = viewedIds();
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            if (!seenIds.contains(((NotificationsListDetails) list.get(i)).notificationId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The ids in nv_viewed_nid_in_center; empty when none are stored or the value can't be read.
     */
    public ArrayList<String> viewedIds() {
        ArrayList<String> seenIds = new ArrayList<>();
        try {
            String stored = prefs.getPrefs().getString("nv_viewed_nid_in_center", null);
            if (stored != null && !stored.isEmpty()) {
                JSONArray seen = new JSONArray(stored);
                for (int i = 0; i < seen.length(); i++) {
                    seenIds.add(seen.getString(i));
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
        return seenIds;
    }

    public JSONObject buildTabCounts(ArrayList firstTab, ArrayList secondTab, ArrayList thirdTab) {
        JSONObject counts = new JSONObject();
        try {
            counts.put("tab1Count", countUnread(firstTab));
            counts.put("tab2Count", countUnread(secondTab));
            counts.put("tab3Count", countUnread(thirdTab));
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
        return counts;
    }

    /**
     * Reports the unread count of list to PushManager.unreadCountCallback, if one is set.
     */
    public void updateUnreadCount(ArrayList list) {
        int count = countUnread(list);
        CountListener listener = PushManager.unreadCountCallback;
        if (listener != null) {
            listener.onCountChanged(count);
        }
    }

    /**
     * Reports {"totalCount","tabOneCount","tabTwoCount","tabThreeCount"} to
     * PushManager.centerCallback. The tab lists are null when no tab config applies (config is
     * then null too), and a null list counts 0.
     */
    public void notifyCenterCounts(ArrayList all, ArrayList firstTab, ArrayList secondTab, ArrayList thirdTab, Intent config) {
        NotificationCenterCallback centerCallback = PushManager.centerCallback;
        if (centerCallback == null) {
            return;
        }
        try {
            JSONObject counts = new JSONObject();
            counts.put("totalCount", countUnread(all));
            counts.put("tabOneCount", countUnread(firstTab));
            counts.put("tabTwoCount", countUnread(secondTab));
            counts.put("tabThreeCount", countUnread(thirdTab));
            centerCallback.onCenterData(counts);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
    }

    public void notifyTabUnreadCounts(OnTabUnreadPushCountListener listener, ArrayList firstTab, ArrayList secondTab, ArrayList thirdTab) {
        listener.unreadCountForTabs(countUnread(firstTab), countUnread(secondTab), countUnread(thirdTab));
    }

    /**
     * Passes the ids in list not yet seen in the center to cb and adds them to
     * nv_viewed_nid_in_center (a JSON array of ids), so each id is reported once.
     */
    public void checkViewCount(ArrayList list, OnNotificationViewInCenter cb) {
        callback = cb;
        notificationList = list;
        ArrayList<String> newIds = new ArrayList<>();
        // Tab selections and the badge timer can check at the same time.
        synchronized (NotificationCenterManager.class) {
            try {
                ArrayList<String> seenIds = viewedIds();
                JSONArray seen = new JSONArray(seenIds);
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        String nid = ((NotificationsListDetails) list.get(i)).notificationId;
                        if (nid != null && !nid.isEmpty() && !seenIds.contains(nid) && !newIds.contains(nid)) {
                            newIds.add(nid);
                            seen.put(nid);
                        }
                    }
                }
                if (!newIds.isEmpty()) {
                    prefs.putString("nv_viewed_nid_in_center", seen.toString());
                }
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
            }
        }
        cb.getViewCount(newIds.size(), newIds);
    }
}
