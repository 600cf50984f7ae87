/*
 * Turns the stored push notifications into JSON and delivers it to whichever consumer PushManager
 * exposes. process reads the optional dismiss extra. It then calls loadPreferences, which loads
 * identifiers from shared preferences and either starts a network fetch (while the
 * hitNotificationsApi flag is still true) or builds a payload straight from the static
 * PushManager.notificationIds list. requestNotifications registers onNotificationsFetched as the
 * fetch callback, and both routes pick buildPayload when PushManager.centerDataListener is set and
 * buildLegacyPayload otherwise; an empty list yields a "no notification(s)" response and a "No
 * Notification" marker array instead. Afterwards saveNotificationList clears the stored list and
 * records a reset time.
 */
package app.notifications;

import app.log.VisitorLogger;
import app.network.SerializationUtil;
import app.notify.api.PushManager;
import app.push.NotificationCenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.interfaces.OnCenterDataListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callbacks.ListCallback;

/**
 * Builds the notification-center payload and hands it on: as a JSON response to
 * PushManager.centerDataListener when one is set, otherwise as a legacy array to
 * PushManager.handleJsonArray.
 */
public class NotificationListHandler {
    /**
     * Log tag passed with every VisitorLogger call in this class.
     */
    public final String TAG = "NV-NLC";
    /**
     * Must be set by the two-argument constructor before process runs, because loadPreferences and
     * saveNotificationList dereference it; with the no-argument constructor the resulting
     * NullPointerException is caught and logged in process.
     */
    public Context context;
    public PushManager center;
    /**
     * Optional; when it is null, dismissCode stays 0.
     */
    public Intent intent;
    /**
     * Taken from the intent's "dismiss" extra, and 0 when the intent lacks that extra.
     */
    public int dismissCode = 0;
    /**
     * Passed to saveNotificationList by process; nothing in this class adds to it.
     */
    public ArrayList listNotifications = new ArrayList();
    /**
     * This and the four strings below are filled by loadPreferences from the keys bid, bid_e,
     * GCM_Registration_ID, ANDROID_ID and userID, then handed to NotificationCenter in
     * fetchNotifications, so loadPreferences must run before a fetch.
     */
    public int businessId;
    public String bidEncrypted, gcmRegId, androidId, userID;
    /**
     * Receives the "No Notification" marker when there is nothing to show; being an instance field
     * it keeps earlier entries, so each empty-case call on the same handler appends one more
     * marker before the array goes to handleJsonArray.
     */
    public JSONArray jsonArrayCenter = new JSONArray();
    /**
     * Shared by buildPayload and the empty-list branches; put overwrites existing keys, so a later
     * call on the same handler replaces message and notifications rather than adding to them.
     */
    public JSONObject response = new JSONObject();
    /**
     * Set by loadPreferences, where prefsEditor clears the hitNotificationsApi flag.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Supplies the context and intent that process needs; the no-argument constructor leaves both
     * null.
     */
    public NotificationListHandler(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Static, so all instances share it: each fetchNotifications call replaces the callback left
     * by the previous one, and the callback outlives the handler that set it.
     */
    public static ListCallback callback;

    /**
     * Leaves context null; the payload builders and onNotificationsFetched read only static
     * PushManager state and still work, but process and loadPreferences need a context.
     */
    public NotificationListHandler() {
    }

    /**
     * Any exception from loadPreferences or saveNotificationList is caught and logged here, so a
     * failure while loading stops before the stored list is cleared.
     */
    public void process() {
        center = PushManager.getInstance(context);
        try {
            if (intent != null) {
                dismissCode = intent.getIntExtra("dismiss", 0);
            }

            // Runs before the save, so the payload is built (or the fetch started) before the
            // stored list and reset time are overwritten.
            loadPreferences();
            saveNotificationList(listNotifications);

        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    /**
     * Writes a serialized empty list under PushNotificationLists and the current time under
     * nv_ReadPushResetTime, in the same preferences file that loadPreferences reads.
     */
    public final void saveNotificationList(final ArrayList notificationIds) {
        // The stored list is always a fresh empty one, saved together with the reset time
        ArrayList notificationIds1 = new ArrayList();
        Calendar calendar = Calendar.getInstance();
        // Locale.ENGLISH keeps Western digits whatever the device locale; the pattern gives a
        // 19-character, 24-hour timestamp in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String formattedDate = sdf.format(calendar.getTime());
        SharedPreferences sharedPreferences = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            // If serialize throws, neither key is put, and the apply below commits no changes.
            String notificationIdsString = SerializationUtil.serialize(notificationIds1);
            editor.putString("PushNotificationLists", notificationIdsString);
            editor.putString("nv_ReadPushResetTime", formattedDate);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this sees the new values.
        editor.apply();
    }

    /**
     * Legacy format: snake_case carousel keys, the raw type code under "type", and the button
     * resource fields. The result always goes to PushManager.handleJsonArray, even after an
     * error.
     */
    public final void buildLegacyPayload() {
        // jo and jsonAp live outside the loop, but each item assigns a fresh object to both before
        // using them.
        JSONObject jo = null, group, jsonAp = null;
        String key, val, apt, notiType;
        JSONArray payloadArray = new JSONArray(), jsonSubArray;
        try {
            // A null PushManager.notificationIds or a null type throws out of this loop into the
            // outer catch, which ends processing of the remaining items; the items already
            // collected are still delivered below.
            for (int i = 0; i < PushManager.notificationIds.size(); i++) {
                // Breaking out of this labelled block moves to the next item without appending
                // anything, so type "11" entries are left out; types 1, 11, 6 give a two-element
                // array.
                notificationIds:
                {
                    notiType = PushManager.notificationIds.get(i).type;
                    if (notiType.equals("11")) {
                        break notificationIds;
                    }
                    try {
                        // Groups the actionParams entries by their "ap" value, using "default" when
                        // "ap" is absent. Items [{ap:a,k:x,v:1},{k:y,v:2},{ap:a,k:z,v:""}] give
                        // {"a":{"x":"1"},"default":{"y":"2"}}.
                        jsonAp = new JSONObject();
                        jsonSubArray = PushManager.notificationIds.get(i).actionParams;

                        for (int e = 0; e < jsonSubArray.length(); e++) {
                            group = new JSONObject();
                            JSONObject actionParam = jsonSubArray.getJSONObject(e);

                            if (actionParam.has("ap")) {
                                apt = actionParam.getString("ap");
                            } else {
                                apt = "default";
                            }
                            // The inner scan collects a whole group the first time its ap value
                            // appears, and later entries of that group are skipped by this check.
                            // Pairs with an empty or missing k or v are dropped, so
                            // [{ap:a,k:x,v:""}] still yields an empty group {"a":{}}, and a
                            // repeated key in one group keeps its last value.
                            if (!jsonAp.has(apt)) {
                                for (int d = 0; d < jsonSubArray.length(); d++) {
                                    JSONObject param = jsonSubArray.getJSONObject(d);

                                    if (apt.equals(param.has("ap") ? param.getString("ap") : "default")) {
                                        key = param.has("k") ? param.getString("k") : "";
                                        val = param.has("v") ? param.getString("v") : "";
                                        if (!key.equals("") && !val.equals("")) {
                                            group.put(key, val);
                                        }
                                    }
                                }
                                jsonAp.put(apt, group);
                            }
                        }

                    } catch (Exception e) {
                        // A null or malformed actionParams lands here; jsonAp keeps whatever groups
                        // were built before the failure and is still attached below.
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
                    }

                    try {
                        // A JSONException partway through leaves jo partly filled, and that
                        // partial object is still appended at the end of the block.
                        jo = new JSONObject();
                        jo.put("title", PushManager.notificationIds.get(i).title);
                        jo.put("message", PushManager.notificationIds.get(i).message);
                        jo.put("summary", PushManager.notificationIds.get(i).summary);
                        jo.put("type", notiType);
                        jo.put("icon", PushManager.notificationIds.get(i).iconUrl);
                        jo.put("target", PushManager.notificationIds.get(i).target);
                        jo.put("url", PushManager.notificationIds.get(i).url);
                        jo.put("btnTitleOne", PushManager.notificationIds.get(i).firstButtonTitle);
                        jo.put("btnUrlOne", PushManager.notificationIds.get(i).firstButtonUrl);
                        jo.put("btnTargetOne", PushManager.notificationIds.get(i).firstButtonTarget);
                        jo.put("btnResourceOne", PushManager.notificationIds.get(i).firstButtonResource);
                        jo.put("btnTitleTwo", PushManager.notificationIds.get(i).secondButtonTitle);
                        jo.put("btnUrlTwo", PushManager.notificationIds.get(i).secondButtonUrl);
                        jo.put("btnTargetTwo", PushManager.notificationIds.get(i).secondButtonTarget);
                        jo.put("btnResourceTwo", PushManager.notificationIds.get(i).secondButtonResource);
                        jo.put("time", PushManager.notificationIds.get(i).time);
                        jo.put("send_time", PushManager.notificationIds.get(i).sendTime);
                        jo.put("notificationID", PushManager.notificationIds.get(i).notificationId);
                        jo.put("richImageUrl", PushManager.notificationIds.get(i).richImageUrl);
                        if (jsonAp != null) {
                            jo.put("parameters", jsonAp);
                        }
                        jo.put("tag", PushManager.notificationIds.get(i).tag);
                        jo.put("campaignLabel", PushManager.notificationIds.get(i).campaignLabels);

                        try {
                            // Only types 5, 6 and 3 get a crousel array; other types, and those
                            // whose image list is null, get no crousel key.
                            switch (notiType) {
                                // Gif frames carry only image_url, with no targets.
                                case "5": {
                                    ArrayList<String> jsonSubArray1 = PushManager.notificationIds.get(i).gifFrameUrls;
                                    if (jsonSubArray1 != null) {
                                        JSONArray jsonArray = new JSONArray();
                                        for (int d = 0; d < jsonSubArray1.size(); d++) {
                                            JSONObject j = new JSONObject();
                                            j.put("image_url", jsonSubArray1.get(d).toString());
                                            jsonArray.put(j);
                                        }
                                        jo.put("crousel", jsonArray);
                                    }
                                    break;
                                }
                                case "6": {
                                    ArrayList<String> jsonSubArray1 = PushManager.notificationIds.get(i).carouselImageUrls;
                                    ArrayList<String> jsonSubArray2 = PushManager.notificationIds.get(i).carouselTargets;
                                    ArrayList<String> jsonSubArray3 = PushManager.notificationIds.get(i).carouselTargetValues;
                                    if (jsonSubArray1 != null) {
                                        JSONArray jsonArray = new JSONArray();

                                        // Targets and target values are read by the image index,
                                        // so each non-null list must be at least as long as the
                                        // image list. A shorter one throws
                                        // IndexOutOfBoundsException, caught below, which drops the
                                        // whole crousel key while the item itself is still
                                        // appended; for example, 3 images with 2 targets yield no
                                        // crousel.
                                        for (int d = 0; d < jsonSubArray1.size(); d++) {
                                            JSONObject j = new JSONObject();
                                            j.put("image_url", jsonSubArray1.get(d).toString());
                                            if (jsonSubArray2 != null) {
                                                j.put("image_target", jsonSubArray2.get(d).toString());
                                            }
                                            if (jsonSubArray3 != null) {
                                                j.put("image_target_val", jsonSubArray3.get(d).toString());
                                            }
                                            jsonArray.put(j);
                                        }
                                        jo.put("crousel", jsonArray);
                                    }
                                    break;
                                }
                                // Same shape as type 6, but built from the slider lists.
                                case "3": {
                                    ArrayList<String> jsonSubArray1 = PushManager.notificationIds.get(i).sliderImageUrls;
                                    ArrayList<String> jsonSubArray2 = PushManager.notificationIds.get(i).sliderTargets;
                                    ArrayList<String> jsonSubArray3 = PushManager.notificationIds.get(i).sliderTargetValues;
                                    if (jsonSubArray1 != null) {
                                        JSONArray jsonArray = new JSONArray();

                                        for (int d = 0; d < jsonSubArray1.size(); d++) {
                                            JSONObject j = new JSONObject();
                                            j.put("image_url", jsonSubArray1.get(d).toString());
                                            if (jsonSubArray2 != null) {
                                                j.put("image_target", jsonSubArray2.get(d).toString());
                                            }
                                            if (jsonSubArray3 != null) {
                                                j.put("image_target_val", jsonSubArray3.get(d).toString());
                                            }
                                            jsonArray.put(j);
                                        }
                                        jo.put("crousel", jsonArray);
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
                        }
                    } catch (JSONException e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
                    }

                    // Reached even after a JSONException above, so the array holds one entry per
                    // item that is not type "11".
                    payloadArray.put(jo);
                }
            }

        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 1);
        }

        // Called unconditionally, so the consumer receives an array even when every item was
        // skipped; if all items are type "11" it gets an empty array, not the "No Notification"
        // marker.
        PushManager.handleJsonArray(payloadArray);
    }

    /**
     * Builds the camelCase payload for centerDataListener with the same item selection, parameter
     * grouping and crousel rules as buildLegacyPayload. It uses a pushType label in place of the
     * raw type, sendTime and notificationId keys, no button resource fields, and imageUrl,
     * imageTarget and imageTargetVal in crousel entries. The array is wrapped in response under
     * the message "notification(s) found", which is sent even when the array ends up empty.
     */
    public final void buildPayload() {
        JSONObject jo = null, group;
        JSONArray payloadArray = new JSONArray(), jsonSubArray;
        String key, val, apt, notiType;
        JSONObject jsonAp = null;
        try {
            // A failure outside the inner try blocks ends this loop, and the items already
            // appended are kept.
            for (int i = 0; i < PushManager.notificationIds.size(); i++) {
                notificationIds:
                {
                    notiType = PushManager.notificationIds.get(i).type;
                    if (notiType.equals("11")) {
                        break notificationIds;
                    }
                    // Groups actionParams by ap as in buildLegacyPayload; a null actionParams is
                    // logged here and the item gets an empty parameters object.
                    try {
                        jsonAp = new JSONObject();
                        jsonSubArray = PushManager.notificationIds.get(i).actionParams;

                        for (int e = 0; e < jsonSubArray.length(); e++) {
                            group = new JSONObject();
                            JSONObject actionParam = jsonSubArray.getJSONObject(e);

                            if (actionParam.has("ap")) {
                                apt = actionParam.getString("ap");
                            } else {
                                apt = "default";
                            }
                            if (!jsonAp.has(apt)) {
                                for (int d = 0; d < jsonSubArray.length(); d++) {
                                    JSONObject param = jsonSubArray.getJSONObject(d);

                                    if (apt.equals(param.has("ap") ? param.getString("ap") : "default")) {
                                        key = param.has("k") ? param.getString("k") : "";
                                        val = param.has("v") ? param.getString("v") : "";
                                        if (!key.equals("") && !val.equals("")) {
                                            group.put(key, val);
                                        }
                                    }
                                }
                                jsonAp.put(apt, group);
                            }
                        }

                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, TAG, "Error10 = " + e, 0);
                    }

                    try {
                        jo = new JSONObject();
                        jo.put("title", PushManager.notificationIds.get(i).title);
                        jo.put("message", PushManager.notificationIds.get(i).message);
                        jo.put("summary", PushManager.notificationIds.get(i).summary);
                        // Maps the type code to a label: "2" becomes "rich", "13" becomes "timer",
                        // and any code not listed, such as "4", gets an empty string.
                        switch (notiType) {
                            case "1":
                                jo.put("pushType", "standard");
                                break;
                            case "2":
                                jo.put("pushType", "rich");
                                break;
                            case "3":
                                jo.put("pushType", "horizontal crousel");
                                break;
                            case "5":
                                jo.put("pushType", "gif");
                                break;
                            case "6":
                                jo.put("pushType", "vertical crousel");
                                break;
                            case "13":
                                jo.put("pushType", "timer");
                                break;
                            default:
                                jo.put("pushType", "");
                                break;
                        }
                        jo.put("icon", PushManager.notificationIds.get(i).iconUrl);
                        jo.put("target", PushManager.notificationIds.get(i).target);
                        jo.put("url", PushManager.notificationIds.get(i).url);
                        jo.put("btnTitleOne", PushManager.notificationIds.get(i).firstButtonTitle);
                        jo.put("btnUrlOne", PushManager.notificationIds.get(i).firstButtonUrl);
                        jo.put("btnTargetOne", PushManager.notificationIds.get(i).firstButtonTarget);
                        jo.put("btnTitleTwo", PushManager.notificationIds.get(i).secondButtonTitle);
                        jo.put("btnUrlTwo", PushManager.notificationIds.get(i).secondButtonUrl);
                        jo.put("btnTargetTwo", PushManager.notificationIds.get(i).secondButtonTarget);
                        jo.put("time", PushManager.notificationIds.get(i).time);
                        jo.put("sendTime", PushManager.notificationIds.get(i).sendTime);
                        jo.put("notificationId", PushManager.notificationIds.get(i).notificationId);
                        jo.put("richImageUrl", PushManager.notificationIds.get(i).richImageUrl);
                        if (jsonAp != null) {
                            jo.put("parameters", jsonAp);
                        }
                        jo.put("tag", PushManager.notificationIds.get(i).tag);
                        jo.put("campaignLabel", PushManager.notificationIds.get(i).campaignLabels);
                        // The target lists follow the same index rule as in the legacy builder: a
                        // target list shorter than the image list drops the crousel key.
                        try {
                            switch (notiType) {
                                case "5": {
                                    ArrayList<String> jsonSubArray1 = PushManager.notificationIds.get(i).gifFrameUrls;
                                    if (jsonSubArray1 != null) {
                                        JSONArray jsonArray = new JSONArray();
                                        for (int d = 0; d < jsonSubArray1.size(); d++) {
                                            JSONObject j = new JSONObject();
                                            j.put("imageUrl", jsonSubArray1.get(d).toString());
                                            jsonArray.put(j);
                                        }
                                        jo.put("crousel", jsonArray);
                                    }
                                    break;
                                }
                                case "6": {
                                    ArrayList<String> jsonSubArray1 = PushManager.notificationIds.get(i).carouselImageUrls;
                                    ArrayList<String> jsonSubArray2 = PushManager.notificationIds.get(i).carouselTargets;
                                    ArrayList<String> jsonSubArray3 = PushManager.notificationIds.get(i).carouselTargetValues;
                                    if (jsonSubArray1 != null) {
                                        JSONArray jsonArray = new JSONArray();

                                        for (int d = 0; d < jsonSubArray1.size(); d++) {
                                            JSONObject j = new JSONObject();
                                            j.put("imageUrl", jsonSubArray1.get(d).toString());
                                            if (jsonSubArray2 != null) {
                                                j.put("imageTarget", jsonSubArray2.get(d).toString());
                                            }
                                            if (jsonSubArray3 != null) {
                                                j.put("imageTargetVal", jsonSubArray3.get(d).toString());
                                            }
                                            jsonArray.put(j);
                                        }
                                        jo.put("crousel", jsonArray);
                                    }
                                    break;
                                }
                                case "3": {
                                    ArrayList<String> jsonSubArray1 = PushManager.notificationIds.get(i).sliderImageUrls;
                                    ArrayList<String> jsonSubArray2 = PushManager.notificationIds.get(i).sliderTargets;
                                    ArrayList<String> jsonSubArray3 = PushManager.notificationIds.get(i).sliderTargetValues;
                                    if (jsonSubArray1 != null) {
                                        JSONArray jsonArray = new JSONArray();

                                        for (int d = 0; d < jsonSubArray1.size(); d++) {
                                            JSONObject j = new JSONObject();
                                            j.put("imageUrl", jsonSubArray1.get(d).toString());
                                            if (jsonSubArray2 != null) {
                                                j.put("imageTarget", jsonSubArray2.get(d).toString());
                                            }
                                            if (jsonSubArray3 != null) {
                                                j.put("imageTargetVal", jsonSubArray3.get(d).toString());
                                            }
                                            jsonArray.put(j);
                                        }
                                        jo.put("crousel", jsonArray);
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, TAG, "Error11 = " + e, 0);
                        }
                    } catch (JSONException e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, TAG, "Error12 = " + e, 0);
                    }

                    // Appended even after a JSONException above, as in the legacy builder.
                    payloadArray.put(jo);
                }
            }

        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, TAG, "Error13 = " + e, 1);
        }

        // Written after the loop, so the listener receives both keys even when the loop ended
        // early.
        try {
            response.put("message", "notification(s) found");
            response.put("notifications", payloadArray);
        } catch (JSONException e) {
            VisitorLogger.log(VisitorLogger.LogLevel.DEBUG, TAG, "Error7 = ", 0);
        }

        // Read once into a local, so the null check and the call use the same reference; when it
        // is null the built response goes nowhere, because this method never calls
        // handleJsonArray.
        OnCenterDataListener centerDataListener = PushManager.centerDataListener;
        if (centerDataListener != null) {
            centerDataListener.getData(response);
        }
    }

    /**
     * Stores the callback statically and starts a NotificationCenter with the identifiers loaded
     * by loadPreferences. It uses PushManager's context rather than this handler's, so it does not
     * depend on the context field. Missing preferences leave businessId at 0 and bidEncrypted
     * null.
     */
    public final void fetchNotifications(final ListCallback callback) {
        NotificationListHandler.callback = callback;
        Context context = PushManager.getContext();
        NotificationCenter listCenter = new NotificationCenter(context, businessId, bidEncrypted, gcmRegId, androidId, userID);
        listCenter.activate();
    }

    /**
     * Registers onNotificationsFetched as the callback, so the fetched list is routed back into
     * this same instance.
     */
    public final void requestNotifications() {
        fetchNotifications(list -> onNotificationsFetched(list));
    }

    /**
     * Loads the identifiers first, then chooses between a network fetch and a build from the
     * notifications already held in PushManager.
     */
    public final void loadPreferences() {
        prefs = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        businessId = prefs.getInt("bid", 0);
        bidEncrypted = prefs.getString("bid_e", null);
        gcmRegId = prefs.getString("GCM_Registration_ID", "");
        androidId = prefs.getString("ANDROID_ID", "");
        userID = prefs.getString("userID", "");
        // Defaults to true, so the first call fetches. The flag is cleared right after the fetch
        // starts, not when it completes, so every later call builds from
        // PushManager.notificationIds.
        boolean hitNotificationsApi = prefs.getBoolean("hitNotificationsApi", true);
        if (hitNotificationsApi) {
            requestNotifications();
            prefsEditor.putBoolean("hitNotificationsApi", false);
            prefsEditor.apply();
        } else {
            // A null list and an empty list are treated alike.
            if (PushManager.notificationIds != null && !PushManager.notificationIds.isEmpty()) {
                if (PushManager.centerDataListener != null) {
                    buildPayload();
                } else {
                    buildLegacyPayload();
                }
            } else {
                // With no notifications, both paths are served: the listener, if present, gets an
                // empty response, and handleJsonArray always gets the marker array.
                if (PushManager.centerDataListener != null) {
                    try {
                        response.put("message", "no notification(s)");
                        response.put("notifications", new JSONArray());
                    } catch (JSONException e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, TAG, "Error8 = ", 0);
                    }
                    PushManager.centerDataListener.getData(response);
                }
                jsonArrayCenter.put("No Notification");
                PushManager.handleJsonArray(jsonArrayCenter);
            }
        }
    }

    /**
     * Only the argument's emptiness is tested, and null counts as empty; the payload itself is
     * read from PushManager.notificationIds, so a non-empty argument with an empty static list
     * produces an empty payload.
     */
    public final void onNotificationsFetched(ArrayList list) {
        if (list != null && !list.isEmpty()) {
            if (PushManager.centerDataListener != null) {
                buildPayload();
            } else {
                buildLegacyPayload();
            }
        } else {
            // Mirrors the empty branch of loadPreferences: the listener, if any, gets "no
            // notification(s)" with an empty array, and handleJsonArray gets the marker array.
            if (PushManager.centerDataListener != null) {
                try {
                    response.put("message", "no notification(s)");
                    response.put("notifications", new JSONArray());
                } catch (JSONException e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, TAG, "Error9 = ", 0);
                }
                PushManager.centerDataListener.getData(response);
            }
            jsonArrayCenter.put("No Notification");
            PushManager.handleJsonArray(jsonArrayCenter);
        }
    }
}
