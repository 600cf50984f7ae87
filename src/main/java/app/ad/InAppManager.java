/*
 * Picks which in-app messages may appear on the current screen and schedules them.
 * fetchInBackground reads a stored JSON array of message definitions off the main thread.
 * parseNotifications then builds an AdData per entry, keeps those whose page rule matches this
 * screen's name in eligibleNotifications, and records per-message counters through
 * refreshDailyLists. onPostExecute calls showEligibleNotifications, which runs each kept message
 * through a chain of checks and either posts its template after a delay or hands it to a
 * ScrollOffsetTracker. Counters live in LocalDataManager lists; seen ids, clicked ids and snoozed
 * messages live in SharedPreferences.
 */
package app.ad;

import app.network.LocalDataManager;
import app.log.VisitorLogger;
import app.device.DateUtils;
import app.device.NvUtils;
import app.network.ScrollOffsetTracker;
import app.notify.api.PushManager;
import app.push.InAppTrigger;
import app.events.Analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one screen: the constructor fixes the page name, the store file and the
 * token and user data that the checks below read.
 */
public class InAppManager {

    public Context context;
    public SharedPreferences pref;
    /**
     * pageName is matched against each message's pageUrls; pageClass is set only when a page name
     * is passed in and stays null otherwise.
     */
    public String pageName, pageClass;
    /**
     * tokenValues holds this screen's values for [[key]] placeholders and wins over a message's
     * own defaults in replaceTokens; it is also handed to templates 101, 4, 102 and 8. userObject
     * holds the user attributes read by checkCustomRules.
     */
    public JSONObject tokenValues, userObject;
    public String storeFileName;
    /**
     * Holds the persisted lists "NotificationLists" (per-message show and launch counters) and
     * "NeverShowList".
     */
    public LocalDataManager nvDataManager;
    public String pageLabel;

    public final String logTag = "NV-RIN";

    /**
     * Filled by parseNotifications and read by showEligibleNotifications. Nothing in this class
     * empties it, so a second parse on the same instance appends to what the first one added.
     */
    public ArrayList<AdData> eligibleNotifications = new ArrayList<>();

    public InAppManager(Context _context, SharedPreferences _pref, JSONObject dynamicTokens, JSONObject _userObject, String _pageName) {
        context = _context;
        pref = _pref;
        // One store file per bid: with bid 42 the name is nv_notifications_42.txt, and with no bid
        // stored it falls back to nv_notifications_0.txt.
        storeFileName = "nv_notifications_" + pref.getInt("bid", 0) + ".txt";
        if (_pageName == null) {
            // Without an explicit name the context's simple class name is used, so an activity
            // context yields its activity class name; pageClass is left null on this path.
            pageName = context.getClass().getSimpleName();
        } else {
            if (_pageName.contains(".")) {
                // Keeps only the text after the last dot, so a fully qualified name such as
                // app.ui.HomeActivity becomes HomeActivity and is compared in that short form.
                _pageName = _pageName.substring(_pageName.lastIndexOf(".") + 1, _pageName.length());
            }
            pageName = _pageName;
            pageClass = _pageName;
        }
        tokenValues = dynamicTokens;
        userObject = _userObject;
        nvDataManager = new LocalDataManager(context);

    }

    /**
     * Converts each JSON entry into an AdData and adds it to eligibleNotifications when its page
     * rule fits pageName. Failures are contained per entry: one bad entry is logged and skipped
     * while the rest of the array is still read. The closing refreshDailyLists call also runs for
     * a null or empty array, with an empty entry list.
     */
    public final void parseNotifications(JSONArray jArray) {
        try {
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "InparseJsn!!!!!!", 0);
                    AdData ad = new AdData();
                    try {
                        JSONObject jsonObject = jArray.getJSONObject(i);
                        // These fields are required: getString and getInt throw JSONException for
                        // an absent key, which jumps to the catch at the end of this entry, so an
                        // entry missing any of them is never added.
                        ad.brandId = jsonObject.getString("brandID");
                        ad.description = jsonObject.getString("description");
                        ad.notificationId = jsonObject.getString("notificationID");
                        ad.template = jsonObject.getString("template");
                        ad.timeDelayPage = jsonObject.getInt("timeDelayPage");
                        ad.noOfTimesPerUser = jsonObject.getInt("noOfTimesPerUser");
                        ad.actionTarget = jsonObject.getString("actionTarget");
                        ad.actionText = jsonObject.getString("actionText");
                        ad.actionUrl = jsonObject.getString("actionUrl");
                        ad.pageUrlCond = jsonObject.getString("pageUrlCond");
                        ad.bgColor = jsonObject.getString("bgColor");
                        ad.ctaBgColor = jsonObject.getString("ctaBgColor");
                        ad.ctaColor = jsonObject.getString("ctaColor");
                        ad.fontColor = jsonObject.getString("fontColor");
                        ad.scroll = jsonObject.getInt("scroll");
                        ad.pos = jsonObject.getInt("pos");
                        ad.customRuleGc = jsonObject.getInt("customRuleGC");
                        ad.customRule = jsonObject.getJSONArray("customRule");
                        ad.actionParams = jsonObject.getJSONArray("actionParams");
                        ad.appLaunches = jsonObject.getInt("appLaunches");

                        try {
                            // From here on each field is optional: its own try means a missing key
                            // is only logged and the field keeps its AdData default, while the
                            // entry still goes on to the page rule.
                            ad.animation = jsonObject.getString("animation");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error7 = " + e, 0);
                        }

                        try {
                            ad.ctaTemplate = jsonObject.getInt("ctaTemplate");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
                        }

                        try {
                            ad.appVersion = jsonObject.getJSONArray("app_version");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error9 = " + e, 0);
                        }

                        try {
                            ad.osVersion = jsonObject.getJSONArray("os_version");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
                        }

                        try {
                            ad.noOfTimesPerAL = jsonObject.getInt("noOfTimesPerAL");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error11 = " + e, 0);
                        }

                        try {
                            ad.width = jsonObject.getInt("width");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error12 = " + e, 0);
                        }

                        try {
                            ad.height = jsonObject.getInt("height");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error13 = " + e, 0);
                        }

                        try {
                            ad.actionExtra = jsonObject.getJSONObject("actionExtra");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error14 = " + e, 0);
                        }

                        try {
                            ad.actionExtraTwo = jsonObject.getJSONObject("actionExtraTwo");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error15 = " + e, 0);
                        }

                        try {
                            ad.actionTargetTwo = jsonObject.getString("actionTargetTwo");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error16 = " + e, 0);
                        }

                        try {
                            ad.actionTextTwo = jsonObject.getString("actionTextTwo");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error17 = " + e, 0);
                        }

                        try {
                            ad.actionUrlTwo = jsonObject.getString("actionUrlTwo");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error18 = " + e, 0);
                        }

                        try {
                            ad.actionParamsTwo = jsonObject.getJSONArray("actionParamsTwo");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error19 = " + e, 0);
                        }

                        try {
                            ad.closeBtn = jsonObject.getString("close_btn");
                        } catch (Exception e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error20 = " + e, 0);
                        }

                        try {
                            ad.repeatClick = jsonObject.getString("repeat_click");
                        } catch (Exception e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error21 = " + e, 0);
                        }

                        try {
                            ad.repeatClose = jsonObject.getString("repeat_close");
                        } catch (Exception e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error22 = " + e, 0);
                        }

                        try {
                            ad.dynamicTokens = jsonObject.getJSONObject("dynamicTokens");
                        } catch (JSONException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error23 = " + e, 0);
                            // An absent token object becomes an empty one, so replaceTokens can
                            // iterate its keys without a null check and finds nothing to replace.
                            ad.dynamicTokens = new JSONObject();
                        }

                        try {
                            // hideTokens and pageUrls sit in one try: if either key is absent the
                            // entry is fully parsed yet never added to eligibleNotifications.
                            ad.hideTokens = jsonObject.getInt("hideTokens");

                            JSONArray pageUrls = jsonObject.getJSONArray("pageUrls");
                            // An empty pageUrls list lets the message appear on every page.
                            // Otherwise pageUrlCond "0" lists the only pages it may appear on and
                            // "1" lists pages it must skip; any other value adds nothing. With
                            // pageUrls ["Home","Cart"] and pageName "Cart", rule "0" adds the
                            // message and rule "1" leaves it out.
                            if (pageUrls != null && pageUrls.length() != 0) {
                                if (ad.pageUrlCond.equals("0")) {
                                    for (int k = 0; k < pageUrls.length(); k++) {
                                        if (pageUrls.getString(k).equals(pageName)) {
                                            eligibleNotifications.add(ad);
                                            // The break adds the message once even when the page
                                            // name is listed twice.
                                            break;
                                        }
                                    }
                                } else if (ad.pageUrlCond.equals("1")) {
                                    // Here every entry is scanned; a single match is enough to
                                    // exclude the page.
                                    boolean isPresent = false;
                                    for (int k = 0; k < pageUrls.length(); k++) {
                                        if (pageUrls.getString(k).equals(pageName)) {
                                            isPresent = true;
                                        }
                                    }
                                    if (!isPresent) {
                                        eligibleNotifications.add(ad);
                                    }
                                }
                            } else {
                                eligibleNotifications.add(ad);
                            }

                        } catch (JSONException jsonException) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error24 = " + jsonException, 0);
                        }


                    } catch (JSONException jsonException) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error24 = " + jsonException, 0);
                    }
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error25 = " + e, 0);
        }

        // Counters are refreshed from the eligible list as it stands, which includes entries left
        // from any earlier call on this instance.
        refreshDailyLists(toNotificationEntries(eligibleNotifications));

    }

    /**
     * Runs every eligible message through the gate chain below and, for each that passes, either
     * schedules its template on PushManager.mainHandler or gives it to the scroll tracker. Passing
     * messages have their show and launch counters raised here; failing ones only log and record
     * an analytics event. It must run after parseNotifications has filled eligibleNotifications,
     * which FetchTask ensures by calling it from onPostExecute.
     */
    public void showEligibleNotifications() {
        final InAppManager manager = InAppManager.this;

        // One tracker serves every scroll-gated message in this pass; attachToContent is called on
        // it once per such message.
        final ScrollOffsetTracker scrollTracker = new ScrollOffsetTracker(manager);

        try {
            if (eligibleNotifications != null && eligibleNotifications.size() > 0) {
                for (int index = 0; index < eligibleNotifications.size(); index++) {
                    // A fresh displayer per message, captured by that message's runnable below.
                    final InAppDisplayer banners = new InAppDisplayer(context);
                    String notificationId = eligibleNotifications.get(index).notificationId;
                    AdData ad = eligibleNotifications.get(index);
                    // Stored launch counter under "app_launches", 0 if never written; used only
                    // for the launch-cadence test in the gate.
                    int appLaunchCount = pref.getInt("app_launches", 0);
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "AppLaunchCount = " + appLaunchCount + ", appLaunches = " + ad.appLaunches,1);
                    // && short-circuits left to right, so order matters: the cap checks come
                    // first, replaceTokens rewrites ad.description as a side effect, and
                    // isSnoozed, which can rewrite the closed list in preferences, runs only when
                    // all else passed. markViewedIfFirst is called with false, so it only reports
                    // whether the id is absent from ViewedIds and records nothing. Otherwise the
                    // launch cadence decides: with appLaunches 3, a launch count of 6 passes (6 %
                    // 3 == 0) and 7 fails; appLaunches 0 is excluded before the modulo, avoiding
                    // division by zero.
                    if (checkMaxCount(notificationId, ad) && checkMaxCountLaunch(notificationId, ad) && replaceTokens(ad.dynamicTokens, ad) && checkCustomRules(ad, userObject) && (markViewedIfFirst(notificationId, false) || (ad.appLaunches != 0 && appLaunchCount % ad.appLaunches == 0)) && isAppVersionInRange(ad) && isOsVersionInRange(ad) && !isNeverShowAgain(notificationId) && !isSnoozed(notificationId)) {
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "InApp Showing Condition found to be true !!!!", 0);
                        // timeDelayPage is in seconds: 5 becomes 5000 ms for postDelayed.
                        int delayMillis = ad.timeDelayPage * 1000;

                        if (ad.scroll == 0) {
                            // Both counters rise when the display is scheduled, not when it
                            // appears, so a message whose activity is finishing by the time the
                            // runnable fires still counts; they are raised before the template is
                            // looked up, including for template and pos pairs that no branch below
                            // handles, which then post nothing.
                            incrementShowCount(notificationId);
                            incrementLaunchCount(notificationId);
                            // Dispatch is on the template string and, for "5" and "6", on pos: 0
                            // uses showPositionedAtStart and 1 showPositionedAtEnd, with a flag of
                            // 0 for "5" and 1 for "6". Each branch re-checks the activity inside
                            // its runnable, since the delay can outlast the screen.
                            if (ad.template.equals("1")) {
                                PushManager.mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        // getActivity yields null for a context that is not an
                                        // Activity, so non-activity contexts never show anything.
                                        Activity activity = getActivity(context);
                                        if (activity != null && !activity.isFinishing()) {
                                            new AlertBanner(context, ad, manager);
                                        }
                                    }
                                }, delayMillis);
                            } else if (ad.template.equals("2")) {
                                PushManager.mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Activity activity = getActivity(context);
                                        if (activity != null && !activity.isFinishing()) {
                                            new ConfirmDialog(context, ad, manager);
                                        }
                                    }
                                }, delayMillis);
                            } else if (ad.template.equals("3")) {
                                // Templates "3", "7" and "101" share showPrimaryTemplate,
                                // differing only in the flag (1 for "7") and in whether this
                                // screen's tokenValues is passed (only "101").
                                PushManager.mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Activity activity = getActivity(context);
                                        if (activity != null && !activity.isFinishing()) {
                                            banners.showPrimaryTemplate(ad, manager, 0, null);
                                        }
                                    }
                                }, delayMillis);
                            } else if (ad.template.equals("7")) {
                                PushManager.mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Activity activity = getActivity(context);
                                        if (activity != null && !activity.isFinishing()) {
                                            banners.showPrimaryTemplate(ad, manager, 1, null);
                                        }
                                    }
                                }, delayMillis);
                            } else if (ad.template.equals("101")) {
                                PushManager.mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Activity activity = getActivity(context);
                                        if (activity != null && !activity.isFinishing()) {
                                            banners.showPrimaryTemplate(ad, manager, 0, tokenValues);
                                        }
                                    }
                                }, delayMillis);
                            } else if (ad.template.equals("4") || ad.template.equals("102")) {
                                // Templates "4" and "102" share this call with flag 0; "8" below
                                // uses flag 1. Both pass this screen's tokenValues.
                                PushManager.mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Activity activity = getActivity(context);
                                        if (activity != null && !activity.isFinishing()) {
                                            banners.showSecondaryTemplate(ad, manager, 0, tokenValues);
                                        }
                                    }
                                }, delayMillis);
                            } else if (ad.template.equals("8")) {
                                PushManager.mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Activity activity = getActivity(context);
                                        if (activity != null && !activity.isFinishing()) {
                                            banners.showSecondaryTemplate(ad, manager, 1, tokenValues);
                                        }
                                    }
                                }, delayMillis);
                            } else if (ad.template.equals("5") && ad.pos == 0) {
                                PushManager.mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Activity activity = getActivity(context);
                                        if (activity != null && !activity.isFinishing()) {
                                            banners.showPositionedAtStart(ad, manager, 0);
                                        }
                                    }
                                }, delayMillis);
                            } else if (ad.template.equals("5") && ad.pos == 1) {
                                PushManager.mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Activity activity = getActivity(context);
                                        if (activity != null && !activity.isFinishing()) {
                                            banners.showPositionedAtEnd(ad, manager, 0);
                                        }
                                    }
                                }, delayMillis);
                            } else if (ad.template.equals("6") && ad.pos == 0) {
                                PushManager.mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Activity activity = getActivity(context);
                                        if (activity != null && !activity.isFinishing()) {
                                            banners.showPositionedAtStart(ad, manager, 1);
                                        }
                                    }
                                }, delayMillis);
                            } else if (ad.template.equals("6") && ad.pos == 1) {
                                PushManager.mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Activity activity = getActivity(context);
                                        if (activity != null && !activity.isFinishing()) {
                                            banners.showPositionedAtEnd(ad, manager, 1);
                                        }
                                    }
                                }, delayMillis);
                            }
                        } else {
                            // Scroll-gated messages get no delay and no counter increments in this
                            // method; they are handed to the tracker as is.
                            scrollTracker.attachToContent(ad);
                        }

                    } else {
                        // Reached when any gate fails; the message is skipped and an
                        // inactive-banner event is recorded for it.
                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "InApp Showing Condition is false !!!!", 0);
                        new Analytics().record("Banner Inactive", "success", "InApp Banner not active.", 15.19, "banner");
                    }
                }
            } else {
                // With nothing eligible the same event is recorded once, with a different numeric
                // argument than the per-message case.
                new Analytics().record("Banner Inactive", "success", "InApp Banner not active.", 15.2, "banner");
            }
        } catch (Exception e) {
            // The try wraps the whole loop, so an exception for one message also drops every later
            // message in this pass.
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }

    /**
     * executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks
     * instead of queuing behind them on the default serial executor.
     */
    public void fetchInBackground() {
        FetchTask fetchTask = new FetchTask();
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads and parses the store file on a worker thread, then shows results on the main thread.
     * parseNotifications, and with it refreshDailyLists and its storage writes, therefore runs off
     * the main thread, while showEligibleNotifications runs on it.
     */
    public class FetchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                NvUtils fileManager = new NvUtils(context);
                // Reads the store file named in the constructor; the third argument is passed
                // through to NvUtils as is.
                JSONArray array = fileManager.readJsonArray(context, storeFileName, 10);

                // A missing or empty file skips parsing and the daily refresh, but onPostExecute
                // still runs and records the inactive event unless eligibleNotifications already
                // held entries.
                if (array != null && array.length() > 0) {
                    parseNotifications(array);
                }

            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "Error44 = " + e, 0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread after doInBackground returns, so the parsed
            // list is complete before any gate is checked.
            showEligibleNotifications();

        }
    }

    // On a new day the stored counters are replaced; on the same day new entries are merged in.
    public void refreshDailyLists(ArrayList<NotificationEntry> todaysEntries) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date d1 = null;
        Date d2 = null;

        // The stored date defaults to today, so on the first run both dates match and the same-day
        // path saves today's entries.
        String currentDate = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date());
        String lastUpdatedDate = pref.getString("currentDate", currentDate);
        try {
            // dd/MM/yyyy strings do not sort in calendar order, so both are parsed back to Date
            // before comparing; with no time in the format, both land at midnight.
            d1 = sdf.parse(currentDate);
            d2 = sdf.parse(lastUpdatedDate);

        } catch (ParseException e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error36 = " + e, 0);
        }

        ArrayList<NotificationEntry> oldList;

        // d2 is the stored date and d1 is today. If the stored day is earlier, the whole list is
        // replaced with today's entries, which restarts the per-day counters. On the same day the
        // lists are merged, or today's entries saved when the stored list can't be read. If the
        // stored date is after today, for example after a clock change, the list is left as it
        // is, yet today's date is still written below.
        if (d2.compareTo(d1) < 0) {
            nvDataManager.clearList("NotificationLists");
            nvDataManager.saveList(todaysEntries, "NotificationLists");
        } else if (d2.compareTo(d1) == 0) {
            // Same day: stored entries keep their counters and only ids not already stored are
            // appended. Stored [A with showCount 2] plus today's [A, B] gives [A with showCount 2,
            // B].
            oldList = nvDataManager.loadList("NotificationLists");

            if (oldList != null) {
                for (int i = 0; i < todaysEntries.size(); i++) {
                    boolean isPresent = false;
                    for (int p = 0; p < oldList.size(); p++) {
                        if (oldList.get(p).notificationId.equals(todaysEntries.get(i).notificationId)) {
                            isPresent = true;
                            break;
                        }
                    }
                    if (!isPresent) {
                        oldList.add(todaysEntries.get(i));
                    }
                }
            }
            // When the stored list could not be loaded, today's entries are saved in its place.
            nvDataManager.saveList(oldList != null ? oldList : todaysEntries, "NotificationLists");
        }

        SharedPreferences.Editor editor = pref.edit();
        // Written on every path, including when the stored date lay ahead of today, so the next
        // call compares against today.
        editor.putString("currentDate", "" + currentDate);
        editor.apply();
    }

    /**
     * Builds the stored counter records from parsed messages: only the id and showCount are
     * copied, so launchCount stays at whatever a new NotificationEntry starts with. A null list
     * yields an empty one.
     */
    public ArrayList<NotificationEntry> toNotificationEntries(ArrayList<AdData> adList) {
        ArrayList<NotificationEntry> entries = new ArrayList<>();
        if (adList != null) {
            for (int i = 0; i < adList.size(); i++) {
                AdData ad = adList.get(i);
                NotificationEntry entry = new NotificationEntry();
                entry.notificationId = ad.notificationId;
                entry.showCount = ad.showCount;
                entries.add(entry);
            }
        }

        return entries;
    }


    /**
     * A non-Activity context makes the cast throw ClassCastException, which is caught and turned
     * into null; a null context casts to null as well.
     */
    public Activity getActivity(Context cont) {
        Activity activity;
        try {
            activity = (Activity) cont;
        } catch (Exception e) {
            activity = null;
        }
        return activity;
    }

    /**
     * Load, change, save: only the first entry with this id is raised and the whole list written
     * back. An id with no stored entry is left untouched, which pairs with checkMaxCount returning
     * true for such ids, so a message missing from the list is never capped.
     */
    public void incrementShowCount(String notificationId) {
        try {
            ArrayList<NotificationEntry> listObject;
            listObject = nvDataManager.loadList("NotificationLists");
            if (listObject != null) {
                for (int i = 0; i < listObject.size(); i++) {
                    if (notificationId.equals(listObject.get(i).notificationId)) {
                        listObject.get(i).showCount = listObject.get(i).showCount + 1;
                        nvDataManager.saveList(listObject, "NotificationLists");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
        }
    }

    /**
     * Same load-change-save as incrementShowCount, on launchCount. On a new day refreshDailyLists
     * replaces the list with entries built by toNotificationEntries, so these counts are replaced
     * too.
     */
    public void incrementLaunchCount(String notificationId) {
        try {
            ArrayList<NotificationEntry> listObject;
            listObject = nvDataManager.loadList("NotificationLists");
            if (listObject != null) {
                for (int i = 0; i < listObject.size(); i++) {
                    if (notificationId.equals(listObject.get(i).notificationId)) {
                        listObject.get(i).launchCount = listObject.get(i).launchCount + 1;
                        nvDataManager.saveList(listObject, "NotificationLists");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
        }
    }

    public void startTrigger(AdData ad) {
        new InAppTrigger(this, ad).start();
    }

    /**
     * True only when the id appears in "NeverShowList"; a missing list or any load failure counts
     * as not blocked.
     */
    public boolean isNeverShowAgain(String notificationId) {
        try {
            ArrayList<NotificationEntry> listObject;
            listObject = nvDataManager.loadList("NeverShowList");
            if (listObject != null) {
                for (int i = 0; i < listObject.size(); i++) {
                    if (notificationId.equals(listObject.get(i).notificationId)) {
                        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "IsNeverShowAgain!!!!!!" + true, 1);
                        return true;
                    }
                }
            }
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "IsNeverShowAgain!!!!!!" + false, 0);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
        return false;
    }

    /**
     * Returns true and records the id in "ClickedIds" on the first click of a message, false on
     * later ones. The stored set is copied into a new HashSet before adding, since a set returned
     * by getStringSet must not be modified in place. The copy loop stops at a match, but the write
     * only happens when no match was found, so every stored id is in the set that is written.
     */
    public boolean markClicked(String notificationId) {

        SharedPreferences.Editor editor = pref.edit();
        Set<String> stringSet = pref.getStringSet("ClickedIds", null);
        Set<String> inputSet = new HashSet<String>();
        boolean checkIfFirstClick = true;
        if (stringSet != null) {
            for (String stringVal : stringSet) {
                inputSet.add(stringVal);

                if (stringVal.equals(notificationId)) {
                    checkIfFirstClick = false;
                    break;
                }
            }
        }
        if (checkIfFirstClick) {
            inputSet.add(notificationId);
            editor.putStringSet("ClickedIds", inputSet);
            editor.apply();
        }

        return checkIfFirstClick;
    }

    /**
     * Same pattern on "ViewedIds": returns whether the id has not been seen yet, and records it
     * only when isFirstTime is true. The gate in showEligibleNotifications passes false, so there
     * it is a pure query.
     */
    public boolean markViewedIfFirst(String notificationId, boolean isFirstTime) {
        SharedPreferences.Editor editor = pref.edit();
        Set<String> stringSet = pref.getStringSet("ViewedIds", null);
        Set<String> inputSet = new HashSet<String>();
        boolean checkIfFirstView = true;
        if (stringSet != null) {
            for (String stringVal : stringSet) {
                inputSet.add(stringVal);

                if (stringVal.equals(notificationId)) {
                    checkIfFirstView = false;
                    break;
                }
            }
        }
        if (checkIfFirstView && isFirstTime) {
            inputSet.add(notificationId);
            editor.putStringSet("ViewedIds", inputSet);
            editor.apply();
        }
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "checkIfFirstView!!!!!!" + checkIfFirstView, 1);

        return checkIfFirstView;
    }

    /**
     * Evaluates the message's customRule array against userObject. Each rule reads "e" as the user
     * key, "c" as the condition, "d" as the data type and "v" as the target. An empty or absent
     * rule array passes. A key missing from userObject, an unknown type or condition, or any
     * parsing error fails that rule. How rules combine depends on customRuleGc, as noted further
     * down.
     */
    public boolean checkCustomRules(AdData ad, JSONObject userObject) {
        boolean resultOfValidation = false;

        JSONArray customRule = ad.customRule;

        if (customRule == null) {
            customRule = new JSONArray();
        }
        if (customRule.length() == 0) {
            return true;
        }

        for (int rulePos = 0; rulePos < customRule.length(); rulePos++) {

            String expression = null;
            String condition = null;
            String value = null;
            String userValue = null;
            String dataType = null;

            try {
                expression = customRule.getJSONObject(rulePos).getString("e");

                Log.e(logTag, "Expression = " + expression);
                Log.e(logTag, "UserObject = " + userObject);

                // A null userObject throws here, and the catch below turns that into a failed
                // rule.
                if (userObject.has(expression)) {

                    condition = customRule.getJSONObject(rulePos).getString("c");

                    Log.e(logTag, "Condition = " + condition);

                    dataType = customRule.getJSONObject(rulePos).getString("d");


                    Log.e(logTag, "DataTypes = " + dataType);


                    // Data types: 0 text, 1 number, 2 date, 3 boolean
                    switch (dataType) {

                        case "0":
                            value = customRule.getJSONObject(rulePos).getString("v");

                            Log.e(logTag, "Value = " + value);

                            userValue = userObject.getString(expression);

                            Log.e(logTag, "UserValue = " + userValue);

                            // Text conditions, all case-sensitive: "0" equals, "1" differs, "4"
                            // contains, "5" does not contain.
                            switch (condition) {
                                case "0":
                                    resultOfValidation = userValue.equals(value) ? true : false;
                                    break;
                                case "1":
                                    resultOfValidation = userValue.equals(value) ? false : true;
                                    break;
                                case "4":
                                    resultOfValidation = userValue.contains(value) ? true : false;
                                    break;
                                case "5":
                                    resultOfValidation = userValue.contains(value) ? false : true;
                                    break;
                                default:
                                    resultOfValidation = false;
                                    break;
                            }
                            break;

                        case "1":
                            // getInt on both sides means fractional numbers are truncated to int
                            // before comparing.
                            int vi = customRule.getJSONObject(rulePos).getInt("v");

                            int ui = userObject.getInt(expression);

                            // Number conditions: "0" equal, "1" not equal, "2" user value greater
                            // than target, "3" user value less than target. For a rule with target
                            // 18 and condition "2", a user value of 21 passes because 21 <= 18 is
                            // false.
                            switch (condition) {
                                case "0":
                                    resultOfValidation = ui == vi ? true : false;
                                    break;
                                case "1":
                                    resultOfValidation = ui == vi ? false : true;
                                    break;
                                case "2":
                                    resultOfValidation = ui <= vi ? false : true;
                                    break;
                                case "3":
                                    resultOfValidation = ui >= vi ? false : true;
                                    break;
                                default:
                                    resultOfValidation = false;
                                    break;
                            }
                            break;

                        case "2":
                            String dateValue = customRule.getJSONObject(rulePos).getString("v");

                            String dateUser = userObject.getString(expression);

                            Date d1 = null;
                            Date d2 = null;

                            // Dates are parsed as yyyy-MM-dd, so any time part is ignored; "0"
                            // means same day, "1" different day, "2" user date after target and
                            // "3" user date before target.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

                            try {
                                d1 = sdf.parse(dateUser);
                                d2 = sdf.parse(dateValue);

                            } catch (Exception e) {
                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error32 = " + e, 0);
                            }

                            switch (condition) {
                                case "0":
                                    resultOfValidation = d1.equals(d2) ? true : false;
                                    break;
                                case "1":
                                    resultOfValidation = d1.equals(d2) ? false : true;
                                    break;
                                case "2":
                                    resultOfValidation = d1.after(d2) ? true : false;
                                    break;
                                case "3":
                                    resultOfValidation = d1.before(d2) ? true : false;
                                    break;
                                default:
                                    resultOfValidation = false;
                                    break;
                            }
                            break;

                        case "3":
                            boolean vb = customRule.getJSONObject(rulePos).getBoolean("v");

                            boolean ub = userObject.getBoolean(expression);

                            // Boolean conditions: "0" equal, "1" not equal.
                            switch (condition) {
                                case "0":
                                    resultOfValidation = ub == vb ? true : false;
                                    break;
                                case "1":
                                    resultOfValidation = ub == vb ? false : true;
                                    break;
                                default:
                                    resultOfValidation = false;
                                    break;
                            }
                            break;

                        default:
                            resultOfValidation = false;
                            break;
                    }
                } else {
                    resultOfValidation = false;
                }
            } catch (Exception e) {
                resultOfValidation = false;
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error33 = " + e, 0);
            }

            // customRuleGc == 1 requires every rule to match, otherwise one match is enough
            if (resultOfValidation) {
                // OR mode: the first passing rule decides and returns true.
                if (ad.customRuleGc != 1) {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "tokensCheck2 !!!!!!" + resultOfValidation, 0);
                    return resultOfValidation;
                } else {
                    // AND mode: a pass only returns once the last rule is reached, since any
                    // earlier failure has already returned false.
                    if (rulePos == customRule.length() - 1) {
                        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "tokensCheck1 !!!!!!" + resultOfValidation, 0);
                        return resultOfValidation;
                    }
                }
            } else {
                // AND mode: the first failing rule returns false at once; in OR mode a failure
                // just moves on to the next rule.
                if (ad.customRuleGc == 1) {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "tokensCheck3 !!!!!!" + resultOfValidation, 0);
                    return resultOfValidation;
                }
            }
        }
        // Only reached in OR mode after every rule failed, so the result here is false.
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "tokensCheck4 !!!!!!" + resultOfValidation,1);
        return resultOfValidation;
    }

    /**
     * Fills [[key]] placeholders in ad.description, walking the keys of the message's own token
     * object. A key found in this screen's tokenValues takes that value; otherwise hideTokens 0
     * falls back to the message's own value, and hideTokens 1 rejects the whole message by
     * returning false. Other hideTokens values leave the placeholder as is. With description "New
     * [[item]] in stock", message tokens {"item":"goods"} and screen tokens {"item":"shoes"}, the
     * result is "New shoes in stock". The rewrite happens in place.
     */
    public boolean replaceTokens(JSONObject tokenValuesObject, AdData ad) {
        ArrayList<String> dynamicTokensList = new ArrayList<>();
        Iterator<String> tokenKeys = tokenValuesObject.keys();
        while (tokenKeys.hasNext()) {
            dynamicTokensList.add(tokenKeys.next());
        }
        String tokenValue = null;
        for (int i = 0; i < dynamicTokensList.size(); i++) {
            // With no screen tokens at all nothing is replaced or rejected and the method returns
            // true.
            if (tokenValues != null) {
                if (tokenValues.has(dynamicTokensList.get(i))) {
                    try {
                        tokenValue = tokenValues.getString(dynamicTokensList.get(i));
                        ad.description = ad.description.replace("[[" + dynamicTokensList.get(i) + "]]", tokenValue);
                    } catch (JSONException e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error34 = " + e, 0);
                    }
                } else if (ad.hideTokens == 0) {
                    try {
                        tokenValue = tokenValuesObject.getString(dynamicTokensList.get(i));
                        ad.description = ad.description.replace("[[" + dynamicTokensList.get(i) + "]]", tokenValue);
                    } catch (JSONException e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error35 = " + e, 0);
                    }

                } else if (ad.hideTokens == 1) {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "tokensCheck!!!!!!" + false, 0);
                    return false;
                }
            }
        }
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "tokensCheck!!!!!!" + true, 0);
        return true;
    }


    /**
     * Passes while the stored showCount is below noOfTimesPerUser: with a limit of 3, counts 0 to
     * 2 pass and 3 fails. An id not stored, an unreadable list or any error also passes.
     */
    public boolean checkMaxCount(String notificationId, AdData ad) {

        try {
            ArrayList<NotificationEntry> listObject;
            listObject = nvDataManager.loadList("NotificationLists");
            if (listObject != null) {
                for (int i = 0; i < listObject.size(); i++) {

                    if (notificationId.equals(listObject.get(i).notificationId)) {
                        if (listObject.get(i).showCount < ad.noOfTimesPerUser) {
                            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "checkMaxCount!!!!!!" + true, 0);
                            return true;
                        } else {
                            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "checkMaxCount!!!!!!" + false, 0);
                            return false;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + exception, 0);
        }
        return true;
    }

    /**
     * Same test on launchCount against noOfTimesPerAL; with a limit of 1, the message passes only
     * while launchCount is below 1.
     */
    public boolean checkMaxCountLaunch(String notificationId, AdData ad) {
        try {
            ArrayList<NotificationEntry> listObject;
            listObject = nvDataManager.loadList("NotificationLists");
            if (listObject != null) {
                for (int i = 0; i < listObject.size(); i++) {

                    if (notificationId.equals(listObject.get(i).notificationId)) {
                        if (listObject.get(i).launchCount < ad.noOfTimesPerAL) {
                            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "MaxCountLaunch!!!!!!" + true, 0);
                            return true;
                        } else {
                            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "MaxCountLaunch!!!!!!" + false, 0);
                            return false;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + exception, 0);
        }
        return true;
    }

    /**
     * Reports whether a message is held back, from two sources. First the JSON array stored under
     * "NV_ClosedNotificationList", whose entries carry an "nid" and a "resumeDate" in yyyy-MM-dd
     * HH:mm:ss form; then, if that did not snooze it, any entry of PushManager.pendingPayloads
     * with the same nid.
     */
    public boolean isSnoozed(final String nid) {

        boolean snoozed = false;
        boolean updatePrefForInAppList = false;

        if (pref.contains("NV_ClosedNotificationList")) {

            String closedInAppList = "";
            closedInAppList = pref.getString("NV_ClosedNotificationList", "");

            if (!closedInAppList.isEmpty()) {
                try {
                    JSONArray closedInAppListJsonArray = new JSONArray(closedInAppList);

                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "-------Data Fetched from Prefs------", 2);

                    Date resumeDateTime = null;
                    Date currentDateTime;
                    for (int i = 0; i < closedInAppListJsonArray.length(); i++) {

                        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "" + closedInAppListJsonArray.get(i), 2);

                        // Only the first entry with this nid is considered; the break after the
                        // decision ends the loop, so remove(i) never disturbs indexes still to be
                        // visited.
                        if (closedInAppListJsonArray.getJSONObject(i).getString("nid").equals(nid)) {

                            String resumeDate = closedInAppListJsonArray.getJSONObject(i).getString("resumeDate");

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                            try {
                                resumeDateTime = sdf.parse(resumeDate);
                                currentDateTime = Calendar.getInstance().getTime();
                            } catch (Exception e) {
                                currentDateTime = null;
                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error41 = " + e, 0);
                            }
                            // Once the resume time has passed the entry is dropped from the closed list
                            if (DateUtils.diffMillis(currentDateTime, resumeDateTime) >= 0) {
                                snoozed = false;
                                closedInAppListJsonArray.remove(i);
                                updatePrefForInAppList = true;
                            } else {
                                snoozed = true;
                                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "InApp with NID = " + nid + " will resume on " + resumeDateTime + ".", 0);
                            }
                            break;
                        }
                    }

                    // Preferences are rewritten only when an entry was dropped, so a plain lookup
                    // does not write.
                    if (updatePrefForInAppList) {
                        pref.edit().putString("NV_ClosedNotificationList", closedInAppListJsonArray.toString()).apply();
                    }

                } catch (JSONException e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error42 = " + e, 0);
                }
            }

        }

        // pendingPayloads is static on PushManager, so its contents are shared by every manager
        // instance.
        if (!snoozed && PushManager.pendingPayloads != null && PushManager.pendingPayloads.length() > 0) {

            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "-------Data Fetched from SessionList------", 2);
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "" + PushManager.pendingPayloads, 2);
            for (int i = 0; i < PushManager.pendingPayloads.length(); i++) {

                String sessionNid = null;
                try {
                    sessionNid = PushManager.pendingPayloads.getJSONObject(i).getString("nid");
                } catch (JSONException e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error43 = " + e, 0);
                }
                // A payload without a readable nid leaves sessionNid null, and equals returns
                // false for it, so such payloads never match.
                if (nid.equals(sessionNid)) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "InApp with NID = " + nid + " will resume in next session.", 0);
                    snoozed = true;
                    break;
                }
            }
        }

        return snoozed;
    }


    /**
     * Passes when the app's version code lies inside any range in app_version; no ranges means no
     * limit. Each entry's "d" is the lower bound and "e" the upper, both compared as doubles.
     * Bounds are declared outside the loop, so an entry whose bound fails to parse reuses the
     * previous entry's value, or 0 and the default upper bound for the first entry.
     */
    public boolean isAppVersionInRange(AdData ad) {

        NvUtils nvUtils = new NvUtils(context);
        boolean isRange = false;
        double minAppVersion = 0;
        double maxAppVersion = 2100000000;
        double currentAppVersion = nvUtils.getVersionCode();
        if (ad.appVersion == null || ad.appVersion.length() == 0) {
            return true;
        }

        for (int i = 0; i < ad.appVersion.length(); i++) {
            try {
                String bound = ad.appVersion.getJSONObject(i).getString("d");
                // indexOfNth cuts a bound after its second dot: "2.3.1" has its second dot at
                // index 3 and becomes "2.3", i.e. 2.3. A bound with fewer than two dots, such as
                // "150" or "1.2", gets 0 back and is parsed whole.
                int loc = indexOfNth(bound, ".", 2);
                if (loc != 0) {
                    bound = bound.substring(0, loc);
                }
                minAppVersion = Double.parseDouble(bound);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error26 = " + e, 0);
            }

            try {
                String bound = ad.appVersion.getJSONObject(i).getString("e");
                int loc = indexOfNth(bound, ".", 2);
                if (loc != 0) {
                    bound = bound.substring(0, loc);
                }
                maxAppVersion = Double.parseDouble(bound);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error27 = " + e, 0);
            }

            // Inclusive on both ends: with a range "100" to "200", version codes 100 and 200 both
            // pass.
            if (currentAppVersion >= minAppVersion && currentAppVersion <= maxAppVersion) {
                isRange = true;
                break;
            }
        }
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "AppVersion = " + isRange, 1);
        return isRange;
    }

    /**
     * Same range test as isAppVersionInRange, on the value from NvUtils.getAndroidVersion against
     * os_version, with 0 and 1000 as the starting bounds when a bound fails to parse.
     */
    public boolean isOsVersionInRange(AdData adObject) {

        NvUtils nvUtils = new NvUtils(context);
        boolean isRange = false;
        double minOSVersion = 0;
        double maxOSVersion = 1000;
        double currentOSVersion = nvUtils.getAndroidVersion();
        if (adObject.osVersion == null || adObject.osVersion.length() == 0) {
            return true;
        }


        for (int i = 0; i < adObject.osVersion.length(); i++) {
            try {
                String bound = adObject.osVersion.getJSONObject(i).getString("d");
                int loc = indexOfNth(bound, ".", 2);
                if (loc != 0) {
                    bound = bound.substring(0, loc);
                }
                minOSVersion = Double.parseDouble(bound);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error28 = " + e, 0);
            }

            try {
                String bound = adObject.osVersion.getJSONObject(i).getString("e");
                int loc = indexOfNth(bound, ".", 2);
                if (loc != 0) {
                    bound = bound.substring(0, loc);
                }
                maxOSVersion = Double.parseDouble(bound);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error29 = " + e, 0);
            }

            if (currentOSVersion >= minOSVersion && currentOSVersion <= maxOSVersion) {
                isRange = true;
                break;
            }
        }
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "OSVersion = " + isRange, 1);
        return isRange;
    }

    // Index of the nth occurrence of value in str, or 0 when there is none.
    public static int indexOfNth(String str, String value, int nth) {

        int offset = 0;
        int index = 0;

        try {
            // nth counts from 1: for ("2.3.1", ".", 2) the first search finds index 1, the loop
            // searches from 2 and finds 3, then nth reaches 0 and 3 is returned. An nth of 1 or
            // less returns the first occurrence.
            index = str.indexOf(value, offset);
            while (--nth > 0 && index != -1) {
                index = str.indexOf(value, index + 1);
            }
        } catch (Exception e) {
        }
        // A null str throws inside the try; the exception is swallowed and index stays 0, so the
        // caller sees 0.
        return index != -1 ? index : 0;
    }

}
