/*
 * Fetches the notification-center list for one subscriber and passes the result to whichever
 * static listeners are registered. activate() builds the helpers that the inner FetchCenterTask
 * reads from the outer instance, then starts the task on the thread pool. onPreExecute gathers the
 * cookie header and package name. doInBackground builds the request, parses the reply and falls
 * back to the stored copy. onPostExecute runs on the main thread, saves or clears that copy and
 * rebuilds PushManager.notificationIds. Listeners then receive the shared list, an unread total
 * and three per-tab counts.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.welmetix.welmetix.center.NotificationsListActivity;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.DeviceInfo;
import app.device.NvUtils;
import app.log.LogSender;
import app.log.VisitorLogger;
import app.network.HttpFetcher;
import app.network.VisitorCookieStore;
import app.notifications.CenterTabManager;
import app.notifications.NotificationCenterManager;
import app.notifications.NotificationListHandler;
import app.notifications.NotificationListParser;
import app.notify.api.PushManager;
import app.prefs.PlainPrefs;

public class NotificationCenter implements DeviceInfo {

    /**
     * Tag passed to every log call and to the device-log upload, so all entries from this class
     * share one label.
     */
    public final String logTag = "NV-NCA";
    public int bid;
    public Context context;
    /**
     * cookieData and mobileAppId are filled in onPreExecute and stay null if that lookup throws;
     * the matching query parameter is then left out of the request.
     */
    public String bidEncoded, deviceId, subscriptionId, userId, cookieData, mobileAppId;
    /**
     * Collects the request URL and raw response for the device log sent at the end of
     * doInBackground; it is created in activate, not in a constructor.
     */
    public JSONObject debugInfo;
    /**
     * Null until a successful fetch or the stored file yields an array; a null result makes
     * onPostExecute clear the list and report zero counts.
     */
    public JSONArray notifications = null;
    public PlainPrefs prefs;
    public PushManager sdk;
    public NvUtils deviceDetails;
    public NotificationsListActivity listActivity;
    public NotificationListHandler centerManager;
    /**
     * Needed by storeNotifications to build a CenterTabManager; without it the tab counts stay at
     * 0.
     */
    public Intent intent;

    public NotificationCenter(Context context, int bid, String bidEncoded, String subscriptionId, String deviceId, String userId, Intent intent) {
        this.context = context;
        this.bid = bid;
        this.bidEncoded = bidEncoded;
        this.deviceId = deviceId;
        this.subscriptionId = subscriptionId;
        this.userId = userId;
        this.intent = intent;
    }

    /**
     * Leaves intent null, so a center built this way always reports all three tab counts as 0.
     */
    public NotificationCenter(Context context, int bid, String bidEncoded, String subscriptionId, String deviceId, String userId) {
        this.context = context;
        this.bid = bid;
        this.bidEncoded = bidEncoded;
        this.deviceId = deviceId;
        this.subscriptionId = subscriptionId;
        this.userId = userId;
    }

    /**
     * Must run before the task starts, because FetchCenterTask reads prefs, deviceDetails and
     * debugInfo from this instance and they stay null until assigned here. THREAD_POOL_EXECUTOR
     * lets the fetch run in parallel instead of queuing behind other AsyncTasks on the default
     * serial executor.
     */
    public void activate() {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO,logTag, "Activate Center API !!!", 0);

        sdk = PushManager.getInstance(context);
        listActivity = new NotificationsListActivity();
        centerManager = new NotificationListHandler();
        deviceDetails = new NvUtils(context);
        prefs = new PlainPrefs(context);
        debugInfo = new JSONObject();
        new FetchCenterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Non-static inner class, so it shares the outer fields; the JSONArray returned by
     * doInBackground becomes the argument of onPostExecute.
     */
    public class FetchCenterTask extends AsyncTask<Void,Void,JSONArray> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                cookieData = new VisitorCookieStore(context).buildCookieHeader();
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
            }

            try {
                NvUtils deviceDetails = new NvUtils(context);
                mobileAppId = deviceDetails.packageName();
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
            }

        }

        @Override
        public JSONArray doInBackground(Void... params) {
            VisitorLogger.log(VisitorLogger.LogLevel.INFO,logTag, "Details to Fetch Center-Data.....\nSubscriptionID = " + subscriptionId + "\nUserID = " + userId, 1);

            // With bid 0 or a null bidEncoded no request is made, and control falls straight to
            // the stored-file fallback below.
            if (bid != 0 && bidEncoded != null) {
                try {
                    Uri.Builder uriBuilder = new Uri.Builder().scheme("https").authority("push.sdkvendor.example").path("mobile/api/notifications")
                            .appendQueryParameter("bid", String.valueOf(bid))
                            .appendQueryParameter("bid_e", bidEncoded)
                            .appendQueryParameter("subscriptionId", subscriptionId)
                            .appendQueryParameter("deviceID", deviceId)
                            .appendQueryParameter("userID", userId)
                            .appendQueryParameter("device", "1")
                            .appendQueryParameter("sdk_version", "5.4.9.3");
                    // Optional parameters are added only when present and non-empty, so a failed
                    // lookup drops the key instead of sending an empty value.
                    if (cookieData != null && !cookieData.isEmpty())
                        uriBuilder.appendQueryParameter("cookieData",cookieData);
                    if (mobileAppId != null && !mobileAppId.isEmpty())
                        uriBuilder.appendQueryParameter("mobile_app_id",mobileAppId);

                    Uri uri = uriBuilder.build();
                    URL requestUrl = new URL(uri.toString());
                    // The URL and raw body are recorded before parsing, so the device log still
                    // holds them if parsing fails.
                    debugInfo.put("Center REQ", requestUrl);
                    HttpFetcher fetcher = new HttpFetcher(context,requestUrl, 10000, 15000);
                    String responseString = fetcher.downloadText();
                    debugInfo.put("Center RES", responseString);
                    // A body that is not a JSON object throws here and is logged as Error3,
                    // leaving notifications null.
                    JSONObject responseJson = new JSONObject(responseString);

                    // Only an "Authentication" value of exactly "success" plus a "data" key sets
                    // notifications. For example, {"Authentication":"failed"} leaves it null. A
                    // missing key makes getString throw (Error1) and also leaves it null. Both
                    // cases lead to the stored-copy fallback.
                    if (responseJson.length() > 0) {
                        try {
                            String auth = responseJson.getString("Authentication");
                            if (auth != null && auth.equals("success")) {
                                if (responseJson.has("data")) {
                                    notifications = responseJson.getJSONArray("data");
                                }
                            }
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
                        }
                    }
                } catch (IOException e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 1);
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 1);
                }

            }
            // A failed fetch (offline, an error or an unreadable answer) is not an empty list: the
            // stored copy of the last answer is read back and reported as it stands.
            if (notifications == null && context.getFileStreamPath("nv_push_notifications.txt").exists())
                notifications = deviceDetails.readJsonArray(context, "nv_push_notifications.txt", 1);
            // Sent on every run, even when no request was tried; debugInfo is then empty.
            LogSender.sendDeviceLog(debugInfo, logTag, context);
            return notifications;
        }

        @Override
        public void onPostExecute(JSONArray notificationArray) {
            super.onPostExecute(notificationArray);

            // Records when the center was opened and resets hitNotificationsApi, which
            // UserDataSync sets to true after a user sync. Locale.ENGLISH keeps the digits ASCII
            // whatever the device locale.
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String openDate = simpleDateFormat.format(calendar.getTime());
            prefs.putString("nv_centerOpenDate",openDate);
            prefs.putBoolean("hitNotificationsApi", false);


            // There are three outcomes. A non-empty array is saved and parsed. An empty array and
            // null (no fetch result and no readable stored copy) both empty the shared list,
            // delete the file and report zero counts to every listener.
            if (notificationArray != null) {
                if (notificationArray.length() != 0) {
                    // store notifications to the device.
                    storeNotifications(notificationArray);
                } else {
                    // remove existing data from the device and delete all data from the list.
                    clearList(PushManager.notificationIds);
                    deviceDetails.deleteFile("nv_push_notifications.txt");
                    // Each static callback is optional and so is null-checked; the list listeners
                    // get the same, now emptied, PushManager.notificationIds object.
                    if (NotificationsListActivity.callback != null) {
                        NotificationsListActivity.callback.onListReceived(PushManager.notificationIds);
                    }
                    if (PushManager.unreadCountCallback != null) {
                        PushManager.unreadCountCallback.onCountChanged(0);
                    }
                    if (PushManager.centerCallback != null) {
                        try {
                            JSONObject centerCounts = new JSONObject();
                            centerCounts.put("totalCount", 0);
                            centerCounts.put("tabOneCount", 0);
                            centerCounts.put("tabTwoCount", 0);
                            centerCounts.put("tabThreeCount", 0);
                            PushManager.centerCallback.onCenterData(centerCounts);
                        } catch (Exception e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag, "Error6 = " + e,1);
                        }
                    }
                    if (NotificationListHandler.callback != null) {
                        NotificationListHandler.callback.onListReceived(PushManager.notificationIds);
                    }
                }
            } else {
                // clear existing data from the device and clear data from the list.
                clearList(PushManager.notificationIds);
                deviceDetails.deleteFile("nv_push_notifications.txt");
                if (NotificationsListActivity.callback != null) {
                    NotificationsListActivity.callback.onListReceived(PushManager.notificationIds);
                }
                if (PushManager.unreadCountCallback != null) {
                    PushManager.unreadCountCallback.onCountChanged(0);
                }
                if (PushManager.centerCallback != null) {
                    try {
                        JSONObject centerCounts = new JSONObject();
                        centerCounts.put("totalCount", 0);
                        centerCounts.put("tabOneCount", 0);
                        centerCounts.put("tabTwoCount", 0);
                        centerCounts.put("tabThreeCount", 0);
                        PushManager.centerCallback.onCenterData(centerCounts);
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag, "Error7 = " + e,0);
                    }
                }
                if (NotificationListHandler.callback != null) {
                    NotificationListHandler.callback.onListReceived(PushManager.notificationIds);
                }
            }
        }

        /**
         * Replaces the stored copy first (delete, then write), so a later run that cannot fetch
         * reads this array back, then rebuilds the shared list and reports counts.
         */
        public final void storeNotifications(JSONArray notificationArray) {

            deviceDetails.deleteFile("nv_push_notifications.txt");
            deviceDetails.writeFile("nv_push_notifications.txt", notificationArray.toString());

            if (notificationArray.length() == 0) {
                clearList(PushManager.notificationIds);
                VisitorLogger.log(VisitorLogger.LogLevel.WARN, logTag, "NotificationArray is null, so make detailsArrayList empty.", 0);
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "DetailsArrayList is not null, so clear the list and add new data.", 0);
                // The old list is cleared in place before the reference is replaced, so code still
                // holding the previous list object sees it emptied, not stale.
                clearList(PushManager.notificationIds);
                PushManager.notificationIds = new ArrayList<>();
                NotificationListParser parser = new NotificationListParser(context);
                PushManager.notificationIds = parser.parseNotifications(notificationArray, PushManager.notificationIds);
            }

            // A null or empty parse result reports zero counts but, unlike the clearing branches
            // in onPostExecute, does not call the list callbacks.
            if (PushManager.notificationIds != null && !PushManager.notificationIds.isEmpty()) {
                NotificationCenterManager centerManager = new NotificationCenterManager(context);
                // Total unread across all notifications, independent of any tab split.
                int count = centerManager.countUnread(PushManager.notificationIds);
                int tab1 = 0;
                int tab2 = 0;
                int tab3 = 0;
                // Tab counts are filled only when an intent exists, its config has isDataFound
                // true and sorting into tabs succeeds; any other case keeps each at 0.
                if (intent != null) {
                    CenterTabManager tabManager = new CenterTabManager(intent);
                    try {
                        JSONObject tabConfig = tabManager.getTabConfigSummary();
                        if (tabConfig != null && tabConfig.length() > 0) {
                            if (tabConfig.has("isDataFound")) {
                                if (tabConfig.getBoolean("isDataFound")) {
                                    if (tabManager.sortNotificationsIntoTabs(PushManager.notificationIds)) {
                                        tabManager.assignFilterLists(PushManager.notificationIds);
                                        ArrayList tabsList = tabManager.buildTabsPayload();
                                        // Elements 1, 2 and 3 of the payload are used as the three
                                        // tab lists; element 0 is not read here.
                                        JSONObject tabsCount = centerManager.buildTabCounts((ArrayList) tabsList.get(1), (ArrayList) tabsList.get(2), (ArrayList) tabsList.get(3));
                                        if (tabsCount.length() > 0) {
                                            // Values read as tab1Count to tab3Count are
                                            // republished below as tabOneCount to tabThreeCount.
                                            tab1 = tabsCount.getInt("tab1Count");
                                            tab2 = tabsCount.getInt("tab2Count");
                                            tab3 = tabsCount.getInt("tab3Count");
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error9 = " + e, 0);
                        // All three are reset, so a failure after tab1 was read, such as a missing
                        // "tab2Count", never reports a partial set.
                        tab1 = 0;
                        tab2 = 0;
                        tab3 = 0;
                    }
                }

                if (PushManager.centerCallback != null) {
                    try {
                        JSONObject centerCounts = new JSONObject();
                        centerCounts.put("totalCount", count);
                        centerCounts.put("tabOneCount", tab1);
                        centerCounts.put("tabTwoCount", tab2);
                        centerCounts.put("tabThreeCount", tab3);
                        PushManager.centerCallback.onCenterData(centerCounts);
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
                    }
                }
                if (PushManager.unreadCountCallback != null) {
                    PushManager.unreadCountCallback.onCountChanged(count);
                }
                if (NotificationsListActivity.callback != null) {
                    NotificationsListActivity.callback.onListReceived(PushManager.notificationIds);
                }
                if (NotificationListHandler.callback != null) {
                    NotificationListHandler.callback.onListReceived(PushManager.notificationIds);
                }
            } else {
                if (PushManager.centerCallback != null) {
                    try {
                        JSONObject centerCounts = new JSONObject();
                        centerCounts.put("totalCount", 0);
                        centerCounts.put("tabOneCount", 0);
                        centerCounts.put("tabTwoCount", 0);
                        centerCounts.put("tabThreeCount", 0);
                        PushManager.centerCallback.onCenterData(centerCounts);
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
                    }
                }
                if (PushManager.unreadCountCallback != null) {
                    PushManager.unreadCountCallback.onCountChanged(0);
                }
            }
        }

        /**
         * Null-tolerant and in place: every holder of this list object sees it emptied.
         */
        public final void clearList(ArrayList list) {
            if (list != null)
                list.clear();
        }

    }
}
