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
        details.notificationId = item.optString("nid", "");
        details.title = item.optString("title", "");
        details.message = item.optString("message", "");
        details.summary = item.optString("summary", "");
        details.iconUrl = item.optString("icon", "");
        details.type = item.optString("type", "");
        details.url = item.optString("url", "");
        details.target = item.optString("target", "");
        details.actionExtra = item.optString("actionExtra", "");
        details.tag = item.optString("tag", "");
        details.time = item.optString("time", "");
        details.sendTime = item.optString("send_time", "");
        details.richImageUrl = item.optString("bigUrl", "");
        details.firstButtonTitle = item.optString("btnTitleOne", "");
        details.firstButtonUrl = item.optString("btnUrlOne", "");
        details.firstButtonTarget = item.optString("btnTargetOne", "");
        details.firstButtonResource = item.optString("btnResourceOne", "");
        details.secondButtonTitle = item.optString("btnTitleTwo", "");
        details.secondButtonUrl = item.optString("btnUrlTwo", "");
        details.secondButtonTarget = item.optString("btnTargetTwo", "");
        details.secondButtonResource = item.optString("btnResourceTwo", "");

        JSONArray actionParams = item.optJSONArray("actionParams");
        details.actionParams = actionParams != null ? actionParams : new JSONArray();
        JSONArray labels = item.optJSONArray("campaignLabel");
        details.campaignLabels = labels != null ? labels : new JSONArray();

        // Image lists by type: 5 = animation frames, 6 = carousel, 3 = slider. The bitmap caches
        // (carouselBitmaps, sliderBitmaps) stay null until the images are downloaded.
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
        if (details.type.equals("5")) {
            details.gifFrameUrls = imageUrls;
        } else if (details.type.equals("6")) {
            details.carouselImageUrls = imageUrls;
            details.carouselTargets = targets;
            details.carouselTargetValues = targetValues;
        } else if (details.type.equals("3")) {
            details.sliderImageUrls = imageUrls;
            details.sliderTargets = targets;
            details.sliderTargetValues = targetValues;
        }

        boolean slider = details.type.equals("3");
        boolean richMedia = details.type.equals("2") || slider || details.type.equals("5") || details.type.equals("6");
        details.summaryVisibility = details.summary.isEmpty() ? View.GONE : View.VISIBLE;
        details.couponVisibility = details.actionExtra.isEmpty() ? View.GONE : View.VISIBLE;
        details.richImageVisibility = richMedia ? View.VISIBLE : View.GONE;
        // The slider pages with the two CTA buttons, so both are shown for it.
        details.firstButtonVisibility = slider || !details.firstButtonTitle.isEmpty() ? View.VISIBLE : View.GONE;
        details.secondButtonVisibility = slider || !details.secondButtonTitle.isEmpty() ? View.VISIBLE : View.GONE;
        details.actionButtonsVisibility = details.firstButtonVisibility == View.VISIBLE || details.secondButtonVisibility == View.VISIBLE ? View.VISIBLE : View.GONE;
        return details;
    }
}
