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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unread counts and view bookkeeping for the notification center. A notification is unread when
 * its send time is later than nv_ReadPushResetTime, the time the center was last opened; before
 * the first open every notification is unread.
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
     * A null list counts 0. A send time that does not parse as "yyyy-MM-dd HH:mm:ss" is not
     * counted once a reset time exists.
     */
    public int countUnread(ArrayList list) {
        if (list == null) {
            return 0;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date resetTime = null;
        try {
            String reset = prefs.getPrefs().getString("nv_ReadPushResetTime", null);
            if (reset != null && !reset.isEmpty()) {
                resetTime = dateFormat.parse(reset);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
        if (resetTime == null) {
            return list.size();
        }
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            try {
                Date sendTime = dateFormat.parse(((NotificationsListDetails) list.get(i)).readState);
                if (sendTime != null && sendTime.after(resetTime)) {
                    count++;
                }
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
            }
        }
        return count;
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
                JSONArray seen = new JSONArray();
                String stored = prefs.getPrefs().getString("nv_viewed_nid_in_center", null);
                if (stored != null && !stored.isEmpty()) {
                    seen = new JSONArray(stored);
                }
                ArrayList<String> seenIds = new ArrayList<>();
                for (int i = 0; i < seen.length(); i++) {
                    seenIds.add(seen.getString(i));
                }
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
                    prefs.putString3("nv_viewed_nid_in_center", seen.toString());
                }
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
            }
        }
        cb.getViewCount(newIds.size(), newIds);
    }
}
