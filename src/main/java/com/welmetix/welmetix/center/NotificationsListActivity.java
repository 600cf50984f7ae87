package com.welmetix.welmetix.center;

import app.network.ConfigReader;
import app.network.SerializationUtil;
import app.network.SwipeButtonsCallback;
import app.device.AppIconLoader;
import app.device.DateUtils;
import app.device.NvUtils;
import app.log.VisitorLogger;
import app.prefs.PlainPrefs;
import app.notify.api.PushManager;
import app.push.PushStatsSender;
import app.push.NotificationCenter;
import app.notifications.CenterTabManager;
import app.notifications.NotificationCenterManager;
import app.notifications.NotificationListAdapter;
import app.notify.images.BitmapLoadTask;
import app.callbacks.BitmapCallback;
import callbacks.ListCallback;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.interfaces.OnNotificationViewInCenter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the notification center entirely in code: an action bar, an optional header, then an
 * empty view, a single list or a tabbed pager. The list, adapter, recycler view, fetch callback
 * and refresh listener are static, so the most recently created instance's values are the ones
 * other code sees.
 */
public class NotificationsListActivity extends FragmentActivity {
    public final String logTag = "NV-NLA";
    public LinearLayout rootLayout;
    public PlainPrefs prefs;
    public String androidId, gcmRegistrationId, userId, appId;
    public int appCode;
    /**
     * Replaced each time setupRecyclerView runs; removeStoredNotifications and
     * loadNotificationsFromApi refresh whichever adapter is current.
     */
    public static RecyclerView.Adapter adapter;
    /**
     * Read from the "dismiss" intent extra in onCreate; it stays 0 when the extra is absent or the
     * read throws.
     */
    public int dismissFlag = 0;
    public ArrayList filteredListForTab1 = null, filteredListForTab2 = null, filteredListForTab3 = null;
    public ArrayList allTabList = null, unReadTabList = null, readTabList = null;
    public boolean listLoaded = false, allTabSeen = false, unreadTabSeen = false, readTabSeen = false;
    /**
     * headerMode is 1 to show the header and 0 to hide it. totalTabCount comes from the tab
     * config, and only a value above 1 leads to the tab strip.
     */
    public int headerMode = 1, totalTabCount = 0;
    public ArrayList<String> read_pnList = new ArrayList<>();

    /**
     * Seeded in onCreate from a copy of PushManager.notificationIds and replaced by the API
     * result. removeStoredNotifications removes entries from it in place.
     */
    public static ArrayList notifications;
    public PushManager sdk;
    public CenterTabManager tabsProvider;
    public NvUtils pushManager;
    public Typeface typeface;
    public AlertDialog progressDialog = null;
    public AlertDialog.Builder progressDialogBuilder;
    public static RecyclerView recyclerView;
    public static ListCallback callback;
    public static RefreshListener refreshListener;
    public AppIconLoader theme;

    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Does nothing until setupRecyclerView has registered a listener. After that it swaps the last
     * built list area for the empty view.
     */
    public static void notifyRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public static ArrayList getNotifications() {
        return notifications;
    }

    /**
     * Returns the list that was just assigned, including null.
     */
    public static ArrayList setNotifications(ArrayList list) {
        return notifications = list;
    }

    // Keeps only the stored clicked ids that still belong to a notification in the current list.
    public final void syncClickedNids() {
        // Runs on its own thread, so it reads whatever list is current when it gets there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray cleanedNids = new JSONArray();

                    if (prefs.getPrefs().contains("nv_clicked_nid_in_center")) {
                        String storedNids = prefs.getPrefs().getString("nv_clicked_nid_in_center", null);

                        if (storedNids != null && !storedNids.isEmpty()) {
                            JSONArray clickedNidsList = new JSONArray(storedNids);

                            // If either the stored ids or the list are empty, cleanedNids stays
                            // empty and the key is dropped below.
                            if (clickedNidsList.length() > 0 && getNotifications().size() > 0) {
                                String clickedNid = null;
                                // The outer loop runs over the notifications, so the kept ids
                                // follow list order. A notification that appears twice keeps its
                                // id twice.
                                for (int listIndex = 0; listIndex < getNotifications().size(); listIndex++) {
                                    String nid = ((NotificationsListDetails) getNotifications().get(listIndex)).notificationId;

                                    boolean notExists = true;
                                    for (int savedIndex = 0; savedIndex < clickedNidsList.length(); savedIndex++) {
                                        clickedNid = clickedNidsList.getString(savedIndex);
                                        if (nid.equals(clickedNid)) {
                                            notExists = false;
                                            break;
                                        }
                                    }

                                    // When a match broke the inner loop, clickedNid equals nid.
                                    if (!notExists && !clickedNid.isEmpty()) {
                                        cleanedNids.put(clickedNid);
                                    }
                                }
                            }
                        }
                    }

                    // The key is always removed first and is rewritten only when at least one id
                    // survives, so an empty array is never stored. A JSON parse error is thrown
                    // before this line, which leaves the stored value as it was.
                    prefs.removeKey("nv_clicked_nid_in_center");

                    if (cleanedNids.length() > 0) {
                        prefs.putString("nv_clicked_nid_in_center", String.valueOf(cleanedNids));
                    }
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error12 = " + e, 1);
                }
            }
        }).start();
    }

    /**
     * Starts a background thread that sends "inbox_push_view" for ids ViewedPushStore reports as
     * unviewed, then "inbox_view" for ids returned by checkViewCount. The synchronized modifier
     * covers only starting the thread.
     */
    public final synchronized void trackVisibleNotifications(ArrayList list) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    ViewedPushStore store = new ViewedPushStore(NotificationsListActivity.this);
                    store.filterViewedIds(list, new ViewedPushStore.ViewedIdsCallback() {
                        @Override
                        public void onResult(ArrayList unViewedNids) {

                            if (unViewedNids != null && unViewedNids.size() > 0) {
                                // Ids are joined with "-", so [a, b, c] is sent as "a-b-c".
                                String joinedNids = TextUtils.join("-", unViewedNids);
                                new PushStatsSender(NotificationsListActivity.this, joinedNids, null, "inbox_push_view", "", "").send();
                            }

                            // The view-count check runs even when there were no unviewed ids.
                            try {
                                NotificationCenterManager manager = new NotificationCenterManager(NotificationsListActivity.this);
                                manager.checkViewCount(list, new OnNotificationViewInCenter() {
                                    @Override
                                    public void getViewCount(int count, ArrayList readNidList) {
                                        if (readNidList != null && readNidList.size() > 0) {
                                            String joinedReadNids = TextUtils.join("-", readNidList);
                                            new PushStatsSender(NotificationsListActivity.this, joinedReadNids, null, "inbox_view", "", "").send();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 1);
                            }

                        }
                    });
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error11 = " + e, 1);
                }
            }
        }).start();

    }

    public static RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * The callback goes into a static field instead of being passed to NotificationCenter. A
     * second fetch replaces the first fetch's callback.
     */
    public void fetchNotifications(ListCallback callback) {
        NotificationsListActivity.callback = callback;
        NotificationCenter ns = new NotificationCenter(PushManager.getContext(), appCode, appId, gcmRegistrationId, androidId, userId);
        ns.activate();
    }

    /**
     * topMargin is in dp: 26 above the single list and 16 in the tabbed layout.
     */
    public final View createHeaderView(int topMargin) {
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = theme.dpToPx(topMargin);
        layoutParams.leftMargin = theme.dpToPx(24);
        layoutParams.rightMargin = theme.dpToPx(24);
        layoutParams.bottomMargin = theme.dpToPx(15);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        int headBgColor = theme.getColor("nv_headerBgColor", "#0389c8");
        int headBorderColor = theme.getColor("nv_headerBorderColor", "#0389c8");
        // The border height goes to setStroke as pixels without conversion, while the corner
        // radius goes through dpToPx.
        int headBorderHeight = theme.getDimension("nv_headerBorderHeight", 1);
        int headBorderRadius = theme.getDimension("nv_headerBorderRadius", 13);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(headBgColor);
        gd.setStroke(headBorderHeight, headBorderColor);
        gd.setCornerRadius(theme.dpToPx(headBorderRadius));
        linearLayout.setBackground(gd);

        TextView title = new TextView(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(titleParams);
        linearLayout.addView(title);

        int headTextColor = theme.getColor("nv_headerTextColor", "#ffffff");
        Integer headTextFontSize = theme.getSize("nv_headerTextFontSize", 20);
        title.setTextColor(headTextColor);
        title.setTextSize(headTextFontSize);
        title.setPadding(theme.dpToPx(8), theme.dpToPx(12), theme.dpToPx(8), theme.dpToPx(12));
        String showTxt = theme.getText("notifications_offers", "Your latest updates and offers");
        title.setText(showTxt);
        title.setGravity(Gravity.CENTER);

        title.setTypeface(typeface, theme.getTextStyle("nv_headerTextStyle", 0));
        return linearLayout;

    }

    public void loadNotificationsFromApi() {

        fetchNotifications(new ListCallback() {
            @Override
            public void onListReceived(ArrayList list) {
                // The list updates are posted to the main looper because this callback may arrive
                // on another thread.
                if (list == null || list.isEmpty()) {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty result is still stored, so later reads see the empty
                            // state. Views built from the in-memory list before the answer go first.
                            rootLayout.removeViews(1, rootLayout.getChildCount() - 1);
                            setNotifications(list);
                            rootLayout.addView(createEmptyView());
                        }
                    });
                } else {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            rootLayout.removeViews(1, rootLayout.getChildCount() - 1);
                            setNotifications(list);
                            removeStoredNotifications(rootLayout);
                        }
                    });
                }


                // Posted after the list updates above, so it runs on the main thread once the new
                // list is in place.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        syncClickedNids();
                        if (getRecyclerView() != null && adapter != null) {

                            adapter.notifyDataSetChanged();
                            getRecyclerView().invalidate();
                        }
                    }
                });

            }
        });
    }

    /**
     * Reads the account config and stored ids, then chooses between a fresh API fetch and the list
     * already held in memory.
     */
    public final void initData() {

        ConfigReader configReader = new ConfigReader(NotificationsListActivity.this);
        appCode = configReader.getBid();
        appId = configReader.getBidExtra();

        prefs = new PlainPrefs(this);
        gcmRegistrationId = prefs.getPrefs().getString("GCM_Registration_ID", "");
        androidId = prefs.getPrefs().getString("ANDROID_ID", "");
        userId = prefs.getPrefs().getString("userID", "");

        // The flag defaults to true, so the first open fetches. It is cleared as soon as the
        // request starts, not when it succeeds.
        boolean hitApi = prefs.getPrefs().getBoolean("hitNotificationsApi", true);
        if (hitApi) {
            // A list already in memory is shown at once, and the API result later replaces those
            // views in rootLayout.
            if (notifications != null && !notifications.isEmpty()) {
                removeStoredNotifications(rootLayout);
            }
            loadNotificationsFromApi();
            prefs.putBoolean("hitNotificationsApi", false);
        } else {
            if (notifications != null && !notifications.isEmpty()) {
                removeStoredNotifications(rootLayout);
            } else {
                // With no API fetch and no list in memory, only the empty view is shown.
                rootLayout.addView(createEmptyView());
            }
        }
        syncClickedNids();
    }

    /**
     * Drops notifications the user removed by matching their ids against {nv_stored_nid,
     * nv_stored_time} entries in "nv_removed_notifications". It then shows the empty view, the
     * tabs or the single list.
     */
    public final void removeStoredNotifications(LinearLayout rootLayout) {

        JSONArray removed_notificationList = null;
        String notifications_nid_list = prefs.getPrefs().getString("nv_removed_notifications", null);
        if (notifications_nid_list != null && !notifications_nid_list.isEmpty()) {
            try {
                removed_notificationList = new JSONArray(notifications_nid_list);
                if (removed_notificationList.length() != 0) {

                    for (int i = removed_notificationList.length() - 1; i >= 0; i--) {
                        for (int j = notifications.size() - 1; j >= 0; j--) {
                            if (removed_notificationList.getJSONObject(i).get("nv_stored_nid").equals(((NotificationsListDetails) notifications.get(j)).notificationId)) {
                                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "list_nid = " + ((NotificationsListDetails) notifications.get(j)).notificationId + " = nv_stored_nid = " + removed_notificationList.getJSONObject(i).get("nv_stored_nid"), 0);
                                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "list_send_time = " + ((NotificationsListDetails) notifications.get(j)).sendTime + " nv_stored_time = " + removed_notificationList.getJSONObject(i).get("nv_stored_time"), 0);

                                // Both times must match "yyyy-MM-dd HH:mm:ss" in the English
                                // locale.
                                SimpleDateFormat dateFormatter = new SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                                Date removedTime = null;
                                Date notificationTime = null;
                                try {
                                    removedTime = dateFormatter.parse(removed_notificationList.getJSONObject(i).get("nv_stored_time").toString());
                                    notificationTime = dateFormatter.parse(((NotificationsListDetails) notifications.get(j)).sendTime);
                                } catch (ParseException e) {
                                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 1);

                                }

                                if (notificationTime != null && removedTime != null) {
                                    long difference = DateUtils.diffMillis(removedTime, notificationTime);
                                    // A positive difference hides the notification. A zero or
                                    // negative difference deletes the removal record and saves the
                                    // shorter array.
                                    if (difference > 0) {
                                        notifications.remove(j);
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }

                                if (notificationTime != null && removedTime != null) {
                                    long difference = DateUtils.diffMillis(removedTime, notificationTime);
                                    if (difference <= 0) {
                                        removed_notificationList.remove(i);
                                        prefs.putString("nv_removed_notifications", removed_notificationList.toString());
                                        break;

                                    }
                                }

                            }
                        }
                    }

                } else {
                    VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE, logTag, "No removed_notification list found.", 0);
                }
            } catch (JSONException e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 1);

            }
        }


        // Also reached after a JSON error in the stored removal list.
        if (notifications.size() == 0) {
            rootLayout.addView(createEmptyView());
        } else {

            JSONObject configSummary = null;
            try {
                tabsProvider = new CenterTabManager(NotificationsListActivity.this);
                configSummary = tabsProvider.getTabConfigSummary();
                // Tabs are used only when the summary reports isDataFound as true. Any other
                // summary falls through to the single list.
                if (configSummary != null && configSummary.length() > 0 && configSummary.has("isDataFound") && configSummary.getBoolean("isDataFound")) {
                    try {
                        totalTabCount = configSummary.getInt("totalTabCount");

                        // If sorting into tabs returns false, the single list is built below.
                        boolean tabsReady = tabsProvider.sortNotificationsIntoTabs(notifications);
                        if (tabsReady) {
                            setupTabs(this.rootLayout);
                            // Returning here skips the single-list layout.
                            return;
                        }
                    } catch (Exception e) {
                        // A failure after the tab config was read leaves the screen without a list.
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error14 = " + e, 1);
                        return;
                    }
                }
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error14 = " + e, 1);
            }

            setupRecyclerView(this.rootLayout, notifications);
        }
    }

    /**
     * Reads the nv_NC_ActivityBg string. Empty or "null" gives white. An image file name is loaded
     * asynchronously, with white if loading fails. A drawable name uses that drawable. "rgba("
     * text is parsed, "#RRGGBB" is used as a color, and anything else gives white.
     */
    public final void applyActivityBackground(LinearLayout rootLayout) {
        String activityBgResName = "";
        int activityBgResId = 0;
        int drawableId = 0;

        activityBgResId = getResources().getIdentifier("nv_NC_ActivityBg", "string", getPackageName());
        if (activityBgResId != 0) {
            activityBgResName = getResources().getString(activityBgResId);
            drawableId = getResources().getIdentifier(activityBgResName, "drawable", getPackageName());
            if (activityBgResName.equals(null) || activityBgResName.equals("null") || activityBgResName.isEmpty()) {
                rootLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else if (activityBgResName.endsWith(".jpg") || activityBgResName.endsWith(".jpeg") || activityBgResName.endsWith(".png")) {
                new BitmapLoadTask(new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bm) {
                        if (bm != null) {
                            Drawable d = new BitmapDrawable(bm);
                            rootLayout.setBackgroundDrawable(d);
                        } else {
                            rootLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

                        }
                    }
                }).execute(activityBgResName);


            } else if (drawableId != 0) {
                rootLayout.setBackgroundDrawable(getResources().getDrawable(drawableId));
            }

            //set color
            else if (activityBgResName.startsWith("rgba(")) {
                // Color.argb takes alpha first, so index 0 of parseRgba's array is used as alpha.
                int[] rgb = theme.parseRgba(activityBgResName);
                rootLayout.setBackground(new ColorDrawable(Color.argb(rgb[0], rgb[1], rgb[2], rgb[3])));
            } else if (activityBgResName.startsWith("#")) {
                // Only the 7-character "#RRGGBB" form is accepted. "#RGB" and "#AARRGGBB" log a
                // warning and fall back to white.
                if (activityBgResName.length() == 7) {
                    rootLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor(activityBgResName)));
                } else {
                    VisitorLogger.log(VisitorLogger.LogLevel.WARN, logTag, "Color Code Warning : Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                    rootLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
            } else {
                rootLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        } else {
            rootLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

    }

    /**
     * Besides building the view, this reports the current list as viewed and dismisses the
     * progress dialog. The caller adds the returned view.
     */
    public View createEmptyView() {
        trackVisibleNotifications(notifications);


        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parent.setLayoutParams(params);


        LinearLayout subparent = new LinearLayout(this);
        subparent.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subparent.setGravity(Gravity.CENTER);
        subparent.setLayoutParams(params2);
        subparent.setWeightSum(1);


        int defaultImage = 0;

        View viewBlank = new View(this);
        // Two zero-width spacers of weight 0.5 surround the content inside weightSum 1.
        ViewGroup.LayoutParams paramsv2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
        viewBlank.setLayoutParams(paramsv2);
        subparent.addView(viewBlank);

        int defaultImageResId = getResources().getIdentifier("nv_show_NC_emptyImage", "integer", getPackageName());
        if (defaultImageResId != 0) {
            defaultImage = getResources().getInteger(defaultImageResId);
        }


        // The image is shown unless the app sets nv_show_NC_emptyImage to 0.
        if (defaultImageResId == 0 || defaultImage != 0) {

            ImageView imageV = new ImageView(NotificationsListActivity.this);
            int imgHeight = theme.getSize("nv_emptyImageHeight", 300);

            int imgWidth = theme.getSize("nv_emptyImageWidth", 200);
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(imgWidth, imgHeight);
            params3.gravity = Gravity.CENTER;
            imageV.setLayoutParams(params3);

            int drawableId = 0;
            // nv_emptyImage names a drawable, and an unknown name falls back to R.drawable.empty.
            // Without that resource, no image is set and only a tint is applied.
            int drawableResId = getResources().getIdentifier("nv_emptyImage", "string", getPackageName());
            if (drawableResId != 0) {
                drawableId = getResources().getIdentifier(getString(drawableResId), "drawable", getPackageName());

                if (drawableId == 0) {
                    imageV.setImageResource(R.drawable.empty);
                } else {
                    imageV.setImageResource(drawableId);
                }
            } else {
                imageV.setColorFilter(Color.parseColor("#9C9C9C"));

            }

            // This tint replaces any filter set above, whichever branch ran.
            int tintColor = theme.getColor("nv_emptyImageTintColor", "#9C9C9C");
            imageV.setColorFilter(tintColor);

            subparent.addView(imageV);
        }


        TextView textV = new TextView(this);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params4.gravity = Gravity.CENTER;
        textV.setLayoutParams(params4);

        textV.setText(theme.getText("no_notifications", "No New Notifications!"));
        Integer textFontSize = theme.getSize("nv_noNotificationMsgFontSize", 20);
        int textColor = theme.getColor("nv_noNotificatioMsgColor", "#9C9C9C");


        textV.setTextSize(textFontSize);
        textV.setTextColor(textColor);
        // Padding here is in raw pixels.
        textV.setPadding(10, 10, 10, 10);
        textV.setTypeface(null, theme.getTextStyle("nv_noNotificationTextStyle", 0));
        subparent.addView(textV);


        View viewBlank2 = new View(this);
        ViewGroup.LayoutParams paramsv4 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
        viewBlank2.setLayoutParams(paramsv4);
        subparent.addView(viewBlank2);
        parent.addView(subparent);

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        return parent;
    }

    /**
     * The dialog is not cancelable. It is dismissed by createEmptyView, the single-list paths,
     * TabSetupRunnable or onDestroy.
     */
    public final void showProgressDialog() {
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        progressDialogBuilder = new AlertDialog.Builder(this);
        progressDialogBuilder.setMessage("Please Wait......").setView(progressBar).setCancelable(false);
        progressDialog = progressDialogBuilder.create();
        progressDialog.show();
    }

    /**
     * Fills the tab lists and, for more than one tab, builds the tab strip once unread counts
     * arrive.
     */
    public final void setupTabs(LinearLayout rootLayout) {
        tabsProvider.assignFilterLists(notifications);

        TabLayout tabLayout = new TabLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, theme.dpToPx(40));
        layoutParams.rightMargin = theme.dpToPx(0);
        layoutParams.leftMargin = theme.dpToPx(0);
        tabLayout.setLayoutParams(layoutParams);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        tabLayout.setSelectedTabIndicatorColor(tabsProvider.getSecondTabColor());
        tabLayout.setBackgroundColor(theme.getColor("nv_center_tab_view_bg", "#FFFFFF"));
        tabLayout.setTabTextColors(tabsProvider.getThirdTabColor(), tabsProvider.getFirstTabColor());

        // Payload layout: index 0 is a Bundle, indexes 1 to 3 are the per-tab filtered lists, and
        // indexes 4 to 6 are the all, unread and read lists.
        ArrayList payload = tabsProvider.buildTabsPayload();
        Bundle infoData = (Bundle) payload.get(0);

        filteredListForTab1 = (ArrayList) payload.get(1);
        filteredListForTab2 = (ArrayList) payload.get(2);
        filteredListForTab3 = (ArrayList) payload.get(3);

        allTabList = (ArrayList) payload.get(4);
        unReadTabList = (ArrayList) payload.get(5);
        readTabList = (ArrayList) payload.get(6);

        // With several tabs, the UI is built later in UnreadCountListener. Otherwise the "all"
        // list is shown directly.
        if (totalTabCount > 1) {
            NotificationCenterManager notificationCenterManager = new NotificationCenterManager(this);
            notificationCenterManager.notifyTabUnreadCounts(new UnreadCountListener(this, tabLayout, rootLayout, infoData), filteredListForTab1, filteredListForTab2, filteredListForTab3);
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            setupRecyclerView(this.rootLayout, allTabList);
            listLoaded = true;
        }

    }

    /**
     * Positions 0, 1 and 2 map to allTabList, unReadTabList and readTabList. Each is reported once
     * per activity instance and its badge is hidden, and the seen flags ignore repeats.
     */
    public final void markTabViewed(TabLayout.Tab tab) {
        try {
            if (!allTabSeen && tab.getPosition() == 0) {
                trackVisibleNotifications(allTabList);
                if (tab.getBadge() != null) {
                    tab.getBadge().setVisible(false);
                }
                allTabSeen = true;
            } else if (!unreadTabSeen && tab.getPosition() == 1) {
                trackVisibleNotifications(unReadTabList);
                if (tab.getBadge() != null) {
                    tab.getBadge().setVisible(false);
                }
                unreadTabSeen = true;
            } else if (!readTabSeen && tab.getPosition() == 2) {
                trackVisibleNotifications(readTabList);
                if (tab.getBadge() != null) {
                    tab.getBadge().setVisible(false);
                }
                readTabSeen = true;
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error13 = " + e, 0);
        }
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;

    }

    /**
     * rootLayout and the theme are set up before super.onCreate, and the list is seeded before
     * initData reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        rootLayout = new LinearLayout(this);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(linearLayoutParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(rootLayout);

        sdk = PushManager.getInstance(NotificationsListActivity.this);
        pushManager = new NvUtils(this);
        theme = new AppIconLoader(this);

        if (PushManager.notificationIds != null) {
            // The copy constructor gives a separate list, so later in-place removals leave
            // PushManager.notificationIds unchanged.
            notifications = new ArrayList(PushManager.notificationIds);
        }

        typeface = theme.getTypeface();

        super.onCreate(savedInstanceState);
        try {
            if (getActionBar() != null) {
                getActionBar().hide();
            }

        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }

        getWindow().setStatusBarColor(theme.getColor("nv_statusBarColor", "#303F9F"));
        try {
            dismissFlag = getIntent().getIntExtra("dismiss", 0);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
        applyActivityBackground(rootLayout);
        rootLayout.addView(createActionBar());

        // A resource value of 0 hides the header, and any other value is normalised to 1. If the
        // resource is missing, headerMode keeps its default of 1.
        int headerModeResId = getResources().getIdentifier("nv_show_NC_header", "integer", getPackageName());
        if (headerModeResId != 0) {
            headerMode = getResources().getInteger(headerModeResId);
            if (headerMode != 0)
                headerMode = 1;
        }

        // The dialog is shown before initData, which may dismiss it synchronously through
        // createEmptyView or setupRecyclerView.
        showProgressDialog();
        initData();
        // Runs on every open, storing an empty list and the current reset time.
        resetReadPushList(read_pnList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Applies the same background rules as applyActivityBackground, using nv_actionbarBackground,
     * then adds a title and a close button that finishes the activity.
     */
    public View createActionBar() {

        LinearLayout actionbarLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, theme.dpToPx(50));
        actionbarLayout.setLayoutParams(params);
        actionbarLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionbarLayout.setPadding(theme.dpToPx(10), theme.dpToPx(12), theme.dpToPx(5), theme.dpToPx(9));
        actionbarLayout.setGravity(Gravity.CENTER);

        int imgResId = 0, bmpResId = 0;
        String imageName = "";

        bmpResId = getResources().getIdentifier("nv_actionbarBackground", "string", getPackageName());

        if (bmpResId != 0) {

            imageName = getResources().getString(bmpResId);

            if (imageName == null || imageName.isEmpty() || imageName.equals("") || imageName.equals("null")) {
                actionbarLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                imgResId = getResources().getIdentifier(imageName, "drawable", getPackageName());

                if (imageName.endsWith(".jpg") || imageName.endsWith(".jpeg") || imageName.endsWith(".png")) {

                    new BitmapLoadTask(new BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bm) {
                            if (bm != null) {
                                Drawable d = new BitmapDrawable(bm);
                                actionbarLayout.setBackgroundDrawable(d);
                            } else {
                                actionbarLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                        }
                    }).execute(imageName);

                } else if (imgResId != 0) {
                    actionbarLayout.setBackgroundDrawable(getResources().getDrawable(imgResId));

                } else if (imageName.startsWith("rgba(")) {
                    int[] rgb = theme.parseRgba(imageName);
                    actionbarLayout.setBackground(new ColorDrawable(Color.argb(rgb[0], rgb[1], rgb[2], rgb[3])));

                } else if (imageName.startsWith("#")) {
                    if (imageName.length() == 7) {
                        actionbarLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor(imageName)));
                    } else {
                        VisitorLogger.log(VisitorLogger.LogLevel.WARN, logTag, "Color Code Warning : Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                        actionbarLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }
                } else {
                    actionbarLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

            }
        } else {
            actionbarLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }


        TextView textV = new TextView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textV.setLayoutParams(lp);

        textV.setGravity(Gravity.CENTER);

        // This edits the same params object already attached to the view, so the margin still
        // applies at layout time.
        lp.setMargins(theme.dpToPx(22), 0, 0, 0);
        textV.setMaxLines(2);
        actionbarLayout.addView(textV);
        textV.setText(theme.getText("nv_actionbarTitle", "Notifications"));
        int textColor = theme.getColor("nv_actionbarTitleTextColor", "#ffffff");
        Integer textFontSize = theme.getSize("nv_actionbarTitleFontSize", 22);

        textV.setTextColor(textColor);
        textV.setTextSize(textFontSize);
        textV.setTypeface(typeface, theme.getTextStyle("nv_actionbarTitleStyle", 1));

        // The close button is 10% of the display width, so a 1080 px display gives 108 px.
        int width = getWindowManager().getDefaultDisplay().getWidth() * 10 / 100;
        ImageButton closeBtn = new ImageButton(this);
        LinearLayout.LayoutParams lp_closebtn = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        closeBtn.setLayoutParams(lp_closebtn);
        closeBtn.setBackgroundColor(Color.TRANSPARENT);
        actionbarLayout.addView(closeBtn);
        closeBtn.setClickable(true);

        int actionbarBtnColor = theme.getColor("nv_actionbarButtonColor", "#ffffff");
        closeBtn.setColorFilter(actionbarBtnColor);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationsListActivity.this.finish();
            }
        });

        Bitmap bitmap = null;

        // An empty, "null" or unknown nv_actionbarCloseBtnImage value falls back to cross_nv_new.
        int imgCloseBtnResId = getResources().getIdentifier("nv_actionbarCloseBtnImage", "string", getPackageName());
        if (imgCloseBtnResId != 0) {
            String imgCloseBtnName = getString(imgCloseBtnResId);
            if (imgCloseBtnName.isEmpty() || imgCloseBtnName.equals("null")) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cross_nv_new);
            } else {
                imgResId = getResources().getIdentifier(imgCloseBtnName, "drawable", getPackageName());
                if (imgResId != 0) {
                    bitmap = BitmapFactory.decodeResource(getResources(), imgResId);

                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cross_nv_new);

                }
            }
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cross_nv_new);
        }


        Integer actionbarBtnSize = theme.getSize("nv_actionbarButtonSize", 18);
        // The icon is scaled to a square nv_actionbarButtonSize dp on each side (default 18).
        Bitmap scaled_bitmap = Bitmap.createScaledBitmap(bitmap, theme.dpToPx(actionbarBtnSize), theme.dpToPx(actionbarBtnSize), true);
        closeBtn.setImageBitmap(scaled_bitmap);
        return actionbarLayout;
    }

    public final void setTabBadgeCount(int badgeCount, TabLayout.Tab tab) {
        // A count of zero or less leaves the tab without a badge.
        if (badgeCount > 0) {
            BadgeDrawable badge = tab.getOrCreateBadge();
            badge.setNumber(badgeCount);

            int badge_txtColor = theme.getColor("nv_center_tab_badge_textColor", "#ffffff");

            int badge_bg = theme.getColor("nv_center_tab_badge_bg", "#ff0000");

            badge.setBadgeTextColor(badge_txtColor);
            badge.setBackgroundColor(badge_bg);
        }
    }

    /**
     * Writes a serialized empty list under PushNotificationLists and the current local time as
     * nv_ReadPushResetTime in the "WelmeTix" prefs.
     */
    public void resetReadPushList(ArrayList pnList) {
        ArrayList list = new ArrayList();
        Calendar rightNow = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String currentDateandTime = sdf.format(rightNow.getTime());
        SharedPreferences prefs = getSharedPreferences("WelmeTix", MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        try {

            // If serialization throws, the reset time is skipped as well, and apply then saves no
            // new values.
            editor.putString("PushNotificationLists", SerializationUtil.serialize(list));
            editor.putString("nv_ReadPushResetTime", currentDateandTime);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 1);
        }

        editor.apply();
    }


    /**
     * Only the first list built reports views (listLoaded is false at that point). The header goes
     * to the rootLayout field, while the list goes to the rootLayout parameter.
     */
    public final void setupRecyclerView(LinearLayout rootLayout, ArrayList list) {
        if (!listLoaded) {
            trackVisibleNotifications(list);
        }
        if (headerMode == 1) {
            this.rootLayout.addView(createHeaderView(26));
        }

        LinearLayout recyclerLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerLayout.setLayoutParams(params);
        recyclerLayout.setOrientation(LinearLayout.VERTICAL);
        // This replaces the static recycler view, so getRecyclerView returns the newest one.
        NotificationsListActivity.recyclerView = new RecyclerView(this);
        RecyclerView.LayoutParams params2 = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        NotificationsListActivity.recyclerView.setLayoutParams(params2);
        NotificationsListActivity.recyclerView.setId(R.id.nv_recycler_view);
        NotificationsListActivity.recyclerView.setHasFixedSize(true);
        NotificationsListActivity.recyclerView.setItemViewCacheSize(20);
        NotificationsListActivity.recyclerView.setDrawingCacheEnabled(true);
        NotificationsListActivity.recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerLayout.addView(NotificationsListActivity.recyclerView);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        NotificationsListActivity.recyclerView.setLayoutManager(manager);
        NotificationsListActivity.recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new NotificationListAdapter(this, list, recyclerView);

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        int removeIcon_bgColor = 0;
        int removeIcon = R.drawable.nv_delbtn;


        // The delete icon comes from nv_center_removeIconName, falling back to nv_delbtn. Its
        // background comes from the nv_center_removeIconBg color, and stays 0 without it.
        int removeIconResId = getResources().getIdentifier("nv_center_removeIconName", "string", getPackageName());
        if (removeIconResId != 0) {
            String removeIconName = getResources().getString(removeIconResId);
            if (removeIconName == null || removeIconName.isEmpty()) {
                removeIcon = R.drawable.nv_delbtn;
            } else {
                removeIcon = getResources().getIdentifier(removeIconName, "drawable", getPackageName());
                if (removeIcon == 0) {
                    removeIcon = R.drawable.nv_delbtn;
                }
            }

        } else {
            removeIcon = R.drawable.nv_delbtn;
        }

        removeIconResId = getResources().getIdentifier("nv_center_removeIconBg", "color", getPackageName());
        if (removeIconResId != 0) {
            removeIcon_bgColor = getResources().getColor(removeIconResId);
        }

        // Anonymous classes can capture only effectively final locals, hence these copies.
        int finalRemoveIcon = removeIcon;
        int finalRemoveIcon_bgColor = removeIcon_bgColor;
        SwipeButtonsCallback swipeHelper;
        swipeHelper = new SwipeButtonsCallback(this, recyclerView) {
            @Override
            public void createButtons(RecyclerView.ViewHolder viewHolder, List buffer) {
                SwipeButton deleteButton = new SwipeButton("Delete",
                        finalRemoveIcon,
                        finalRemoveIcon_bgColor,
                        new ButtonClickListener() {
                            @Override
                            public void onButtonClicked(int pos) {
                                // Removal by adapter position is delegated to
                                // NotificationListAdapter.
                                NotificationListAdapter.notifyRemoveListener(pos);
                            }
                        }, NotificationsListActivity.this.getResources());

                buffer.add(deleteButton);

            }
        };

        // The refresh listener is static, so the list container built last is the one cleared and
        // replaced by the empty view.
        setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                recyclerLayout.removeAllViews();

                recyclerLayout.addView(createEmptyView());
            }
        });

        recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, new RecyclerView.State(), 0);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        rootLayout.addView(recyclerLayout);
        listLoaded = true;
    }

}
