package app.notifications;

import android.content.Context;
import android.view.View;

import app.log.VisitorLogger;

import com.welmetix.welmetix.center.NotificationsListDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the "data" array of the center answer (also kept in nv_push_notifications.txt) into
 * NotificationsListDetails rows. Each element uses the push payload's keys: nid, title, message,
 * summary, icon, type, url, target, actionExtra, actionParams (array of {ap,k,v}), tag, time,
 * bigUrl, btnTitleOne/btnUrlOne/btnTargetOne/btnResourceOne, the same four for "Two", crousel
 * (array of {d: image url, k: target, v: target value}), plus send_time ("yyyy-MM-dd HH:mm:ss")
 * and campaignLabel (array of category names used by the tabs).
 * String fields are never left null, because the adapter compares them without null checks.
 */
public class NotificationListParser {
    public final String logTag = "NV-NLP";
    public Context context;

    public NotificationListParser(Context context) {
        this.context = context;
    }

    /**
     * Appends one row per element to list and returns list. An element that cannot be read is
     * logged and skipped.
     */
    public ArrayList parseNotifications(JSONArray data, ArrayList list) {
        if (list == null) {
            list = new ArrayList();
        }
        if (data == null) {
            return list;
        }
        for (int i = 0; i < data.length(); i++) {
            try {
                list.add(parseItem(data.getJSONObject(i)));
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            }
        }
        return list;
    }

    public final NotificationsListDetails parseItem(JSONObject item) {
        NotificationsListDetails details = new NotificationsListDetails();
        // The field names do not follow their meaning; the mapping is the one the adapter, the
        // export in NotificationListHandler and the removal filter read.
        details.notificationId = item.optString("nid", "");
        details.subtitle = item.optString("title", "");
        details.title = item.optString("message", "");
        details.tag = item.optString("summary", "");
        details.timestamp = item.optString("icon", "");
        details.sound = item.optString("type", "");
        details.message = item.optString("url", "");
        details.primaryActionTitle = item.optString("target", "");
        details.deepLink = item.optString("actionExtra", "");
        details.status = item.optString("tag", "");
        details.imageUrl = item.optString("time", "");
        details.readState = item.optString("send_time", "");
        details.link = item.optString("bigUrl", "");
        details.primaryActionLink = item.optString("btnTitleOne", "");
        details.secondaryActionTitle = item.optString("btnUrlOne", "");
        details.ctaLink = item.optString("btnTargetOne", "");
        details.badge = item.optString("btnResourceOne", "");
        details.secondaryActionLink = item.optString("btnTitleTwo", "");
        details.ctaText = item.optString("btnUrlTwo", "");
        details.extraData = item.optString("btnTargetTwo", "");
        details.category = item.optString("btnResourceTwo", "");

        JSONArray actionParams = item.optJSONArray("actionParams");
        details.jsonItems = actionParams != null ? actionParams : new JSONArray();
        JSONArray labels = item.optJSONArray("campaignLabel");
        details.jsonActions = labels != null ? labels : new JSONArray();

        // Image lists by type: 5 = animation frames, 6 = carousel, 3 = slider. The bitmap caches
        // (thumbnails, iconBitmaps) stay null until the images are downloaded.
        ArrayList<String> imageUrls = new ArrayList<>();
        ArrayList<String> targets = new ArrayList<>();
        ArrayList<String> targetValues = new ArrayList<>();
        JSONArray carousel = item.optJSONArray("crousel");
        if (carousel != null) {
            for (int i = 0; i < carousel.length(); i++) {
                JSONObject element = carousel.optJSONObject(i);
                if (element != null) {
                    imageUrls.add(element.optString("d", ""));
                    targets.add(element.optString("k", ""));
                    targetValues.add(element.optString("v", ""));
                }
            }
        }
        if (details.sound.equals("5")) {
            details.tags = imageUrls;
        } else if (details.sound.equals("6")) {
            details.keywords = imageUrls;
            details.urls = targets;
            details.labels = targetValues;
        } else if (details.sound.equals("3")) {
            details.ids = imageUrls;
            details.categories = targets;
            details.extras = targetValues;
        }

        boolean slider = details.sound.equals("3");
        boolean richMedia = details.sound.equals("2") || slider || details.sound.equals("5") || details.sound.equals("6");
        details.titleVisibility = details.tag.isEmpty() ? View.GONE : View.VISIBLE;
        details.subtitleVisibility = details.deepLink.isEmpty() ? View.GONE : View.VISIBLE;
        details.messageVisibility = richMedia ? View.VISIBLE : View.GONE;
        // The slider pages with the two CTA buttons, so both are shown for it.
        details.buttonVisibility = slider || !details.primaryActionLink.isEmpty() ? View.VISIBLE : View.GONE;
        details.dotVisibility = slider || !details.secondaryActionLink.isEmpty() ? View.VISIBLE : View.GONE;
        details.imageVisibility = details.buttonVisibility == View.VISIBLE || details.dotVisibility == View.VISIBLE ? View.VISIBLE : View.GONE;
        return details;
    }
}
