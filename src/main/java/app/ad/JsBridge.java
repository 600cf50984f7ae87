/*
 * Made once per shown banner with the context, ad and manager. The banner's view code calls into
 * it and sets dialog, so that the page's window.NV calls close the same dialog the native buttons
 * close. A call to action goes out as an Intent to NVClickHandler. Clicks and closes then write
 * the hold-back rules into the manager's data manager, its prefs or PushManager's pending list,
 * and setShowing(true) records the view. Dismissal is posted to the main looper because JavaScript
 * interface calls arrive on a WebView thread, not the UI thread.
 */
package app.ad;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.welmetix.welmetix.internal.NVClickHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.device.AppIconLoader;
import app.device.DateUtils;
import app.log.VisitorLogger;
import app.notify.api.PushManager;

/**
 * Ties one shown banner to the app: runs its calls to action through NVClickHandler, keeps the
 * viewed / clicked / never-show / snooze stores that InAppManager checks, parses the banner
 * colours, and is exposed to the banner's page as window.NV (jsInterface).
 */
public class JsBridge {

    public final String logTag = "NV-JSB";

    public Context context;
    public AdData ad;
    public InAppManager manager;
    /**
     * True from setShowing(true) until dismissDialog runs.
     */
    public boolean showing = false;
    /** The dialog showing the banner, so that the page can close it through window.NV. */
    public DialogInterface dialog;
    /**
     * An instance of the inner class, so its methods see this bridge's ad and dialog.
     */
    public final Object jsInterface = new NVInterface();

    public JsBridge(Context context, AdData ad, InAppManager manager) {
        this.context = context;
        this.ad = ad;
        this.manager = manager;
    }

    /**
     * Runs the call to action of button 1 (actionTarget, actionUrl, actionParams, actionExtra) or
     * button 2 (the *Two set) through NVClickHandler, which opens the activity, URL, app, share
     * sheet or dialer and stores the banner click data.
     */
    public void performAction(AdData ad, int button) {
        try {
            // Button 2 takes the *Two fields; any other value takes button 1's.
            String target = button == 2 ? ad.actionTargetTwo : ad.actionTarget;
            String url = button == 2 ? ad.actionUrlTwo : ad.actionUrl;
            JSONArray params = button == 2 ? ad.actionParamsTwo : ad.actionParams;
            JSONObject extra = button == 2 ? ad.actionExtraTwo : ad.actionExtra;

            Intent intent = new Intent(context, NVClickHandler.class);
            intent.putExtra("isFromInApp", true);
            intent.putExtra("clickButton", String.valueOf(button));
            intent.putExtra("nid", ad.notificationId);
            intent.putExtra("target", target);
            intent.putExtra("url", url);
            intent.putExtra("activityToLaunch", url);
            // Null arrays and objects are sent as "[]" and "{}", so the receiver always gets
            // parseable JSON text.
            intent.putExtra("actionParamsArray", params == null ? "[]" : params.toString());
            intent.putExtra("actionExtra", extra == null ? "{}" : extra.toString());
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // startActivity throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }

    /**
     * Records a tap on the banner: "actionBtn" (a call to action) applies the ad's repeat_click
     * rule, "crossBtn" (close) its repeat_close rule.
     */
    public void trackClick(String label) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, label + " tapped on InApp NID: " + ad.notificationId, 0);
        // Any other label only logs. The rule applied depends on which button was tapped, not on
        // whether an action ran.
        if ("crossBtn".equals(label)) {
            holdBack(ad.repeatClose, false);
        } else if ("actionBtn".equals(label)) {
            holdBack(ad.repeatClick, true);
        }
    }

    /** Marks the banner as clicked (prefs ClickedIds). */
    public void onActionComplete() {
        try {
            manager.markClicked(ad.notificationId);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
    }

    /**
     * Keeps the banner from coming back. hours "0" means never again after a click (NeverShowList)
     * and not before the next session after a close (PushManager.pendingPayloads); a number of
     * hours snoozes it until then (NV_ClosedNotificationList, read by InAppManager.isSnoozed). No
     * value leaves the banner to its show counts.
     */
    public void holdBack(String hours, boolean clicked) {
        try {
            // A null, empty or literal "null" rule returns before any store is touched.
            if (hours == null || hours.isEmpty() || hours.equals("null")) {
                return;
            }
            String nid = ad.notificationId;
            if (hours.equals("0")) {
                if (clicked) {
                    // Read, append and save back the whole list. There is no duplicate check, so
                    // an id already listed is added again.
                    ArrayList<NotificationEntry> neverList = manager.nvDataManager.loadList("NeverShowList");
                    NotificationEntry entry = new NotificationEntry();
                    entry.notificationId = nid;
                    neverList.add(entry);
                    manager.nvDataManager.saveList(neverList, "NeverShowList");
                } else if (PushManager.pendingPayloads != null) {
                    PushManager.pendingPayloads.put(new JSONObject().put("nid", nid));
                }
            } else {
                // Appends {nid, resumeDate}, and earlier entries for the same nid stay. If reading
                // the list or building the date throws, nothing is saved, because apply runs last.
                JSONArray closedList = new JSONArray(manager.pref.getString("NV_ClosedNotificationList", "[]"));
                closedList.put(new JSONObject().put("nid", nid).put("resumeDate", DateUtils.formatNowPlusHours(hours)));
                manager.pref.edit().putString("NV_ClosedNotificationList", closedList.toString()).apply();
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
    }

    /**
     * Parses "#RRGGBB" (or "#AARRGGBB"); with a view, also makes it the view's background. An
     * unparseable colour gives white when isText is false and black when it is true.
     */
    public int parseColor(String colour, View view, boolean isText, boolean transparent) {
        // The fallback is fully transparent whenever transparent is set, whatever isText says;
        // otherwise black for text and white for backgrounds.
        int parsed = new AppIconLoader(context).parseColor(colour, transparent ? "#00000000" : (isText ? "#000000" : "#FFFFFF"));
        if (view != null) {
            view.setBackgroundColor(parsed);
        }
        return parsed;
    }

    /** Fills the shape (the banner window's background) with the colour, and the view if given. */
    public void applyBackground(String colour, View view, GradientDrawable shape) {
        // Parsed as a background colour, so an unparseable value fills the shape white.
        int parsed = parseColor(colour, view, false, false);
        if (shape != null) {
            shape.setColor(parsed);
        }
    }

    /** Once the banner is on screen it counts as viewed (prefs ViewedIds). */
    public void setShowing(boolean showing) {
        this.showing = showing;
        // Only setting true records a view; setting false just clears the flag.
        if (showing) {
            try {
                manager.markViewedIfFirst(ad.notificationId, true);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
            }
        }
    }

    /** Hands the shown banner's window to PushManager, whose hideNotificationViews hides it. */
    public void addShownView(View view) {
        // With the list null, the view is dropped untracked.
        if (PushManager.notificationViews != null) {
            PushManager.notificationViews.add(view);
        }
    }

    public void dismissDialog(final DialogInterface dialogInterface) {
        if (dialogInterface == null) {
            return;
        }
        // The null check runs on the caller's thread, and only the dismiss itself is posted to the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
                }
            }
        });
        // Cleared at once, before the posted dismiss has run.
        showing = false;
    }

    /**
     * window.NV on the banner's page. The page calls NV.action(1|2) for a call to action and
     * NV.close() to close the banner; both do what the native buttons do.
     */
    public class NVInterface {

        @JavascriptInterface
        public void action(int button) {
            // A null target skips the intent, yet the click is still recorded and the banner still
            // closes.
            if ((button == 2 ? ad.actionTargetTwo : ad.actionTarget) != null) {
                performAction(ad, button);
            }
            trackClick("actionBtn");
            // The order is: hold-back rule, clicked mark, then close.
            onActionComplete();
            dismissDialog(dialog);
        }

        @JavascriptInterface
        public void close() {
            // Close applies only the repeat_close rule and never marks the banner clicked.
            trackClick("crossBtn");
            dismissDialog(dialog);
        }
    }
}
