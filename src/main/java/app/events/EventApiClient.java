/*
 * Queues user, event and settings requests in encrypted preferences and dispatches them.
 * send(JSONObject) appends to the stored list and, while PushManager.analyticsActive is true,
 * replays it. send() takes the whole list out, starts SettingsTask, UserDataSync or EventTracker
 * for each entry, and writes back only the entries held for later. Events with a scope of 7 or
 * more are throttled by the last-send date read from PlainPrefs, and every event is tracked on a
 * fresh thread.
 */
package app.events;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.DateUtils;
import app.device.NvUtils;
import app.log.VisitorLogger;
import app.notify.api.PushManager;
import app.prefs.PlainPrefs;
import app.prefs.SecurePrefs;
import app.push.EventTracker;
import app.push.SettingsTask;
import app.push.UserDataSync;

/**
 * Sends user, event and settings calls. Calls made while events are inactive wait in the encrypted
 * preference "nvPendingUserEventData" as a JSON array of objects whose "apiType" is "nv_user",
 * "nv_event" or "settings"; send() replays them.
 */
public class EventApiClient {
    public final String logTag = "NV-EAC";
    public final String queueKey = "nvPendingUserEventData";
    public Context context;
    public SecurePrefs securePrefs;

    public EventApiClient(Context context) {
        this.context = context;
        this.securePrefs = new SecurePrefs(context);
    }

    /**
     * Adds one request to the pending list. While events are active it is sent at once.
     */
    public void send(JSONObject request) {
        try {
            // Read, append, write back. The new request goes to the end, so a replay keeps the
            // order of the calls.
            JSONArray pending = loadPending();
            pending.put(request);
            securePrefs.putString(queueKey, pending.toString());
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Pending request stored = " + request, 2);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
        if (PushManager.analyticsActive) {
            // The replay covers every stored request, not only the one just added.
            send();
        }
    }

    /**
     * Called once the settings response has turned events on.
     */
    public void sendEvents() {
        send();
    }

    /**
     * Replays the pending list in its order. Settings requests always run; user and event requests
     * run only while events are active and otherwise stay in the list.
     */
    public void send() {
        JSONArray pending = loadPending();
        if (pending.length() == 0) {
            return;
        }
        // The key is cleared before any request runs, so entries handled now are not replayed
        // again. Only the entries put in kept are written back.
        securePrefs.removeKey(queueKey);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < pending.length(); i++) {
            JSONObject request = pending.optJSONObject(i);
            // Entries that are not objects are skipped and, since they are not kept, dropped.
            if (request == null) {
                continue;
            }
            String apiType = request.optString("apiType");
            try {
                // Settings is tested before the active flag. An apiType that matches none of the
                // branches is kept while events are inactive, but dropped once they are active.
                if (apiType.equals("settings")) {
                    new SettingsTask(context).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else if (!PushManager.analyticsActive) {
                    kept.put(request);
                } else if (apiType.equals("nv_user")) {
                    // String.valueOf turns a missing params into the text "null".
                    new UserDataSync(context, request.optString("userID", null), String.valueOf(request.opt("params"))).loadDeviceData();
                } else if (apiType.equals("nv_event")) {
                    String eventName = request.optString("eventName");
                    // install and update skip the scope check in sendEvent.
                    if (eventName.equals("install") || eventName.equals("update")) {
                        sendInstallEvent(eventName, request.optJSONObject("attributes"), request.optString("scope", null));
                    } else {
                        sendEvent(eventName, request.optJSONObject("attributes"), request.optString("ltv", null), request.optString("scope", null));
                    }
                }
            } catch (Exception e) {
                // A request whose handling throws is logged and not kept.
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
            }
        }
        if (kept.length() > 0) {
            securePrefs.putString(queueKey, kept.toString());
        }
    }

    /**
     * A scope of 7 or more is a period in days: the event is sent again only once that many days
     * have passed since EventTracker stored its last successful send.
     */
    public void sendEvent(String eventName, JSONObject attributes, String ltv, String scope) {
        try {
            // A scope that is not a number makes parseInt throw. The catch logs it and the event
            // is still sent below.
            if (scope != null && !scope.isEmpty() && Integer.parseInt(scope) >= 7) {
                String lastSent = new PlainPrefs(context).getPrefs().getString("nv_Periodicity4Event_" + eventName, null);
                Date lastDate = DateUtils.parseDate(lastSent, "yyyy-MM-dd HH:mm:ss");
                // Example: scope "7" gives 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. When lastDate
                // is null the event goes out; it is skipped only when checkInterval returns false.
                if (lastDate != null && !new NvUtils(context).checkInterval(context, System.currentTimeMillis(), lastDate.getTime(), Integer.parseInt(scope) * 24L * 60 * 60 * 1000)) {
                    VisitorLogger.log(VisitorLogger.LogLevel.WARN, logTag, eventName + " was already tracked within its scope of " + scope + " days.", 1);
                    return;
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
        startTracker(eventName, scope, attributes, ltv);
    }

    public void sendInstallEvent(String eventName, JSONObject attributes, String scope) {
        // Install and update events always carry an empty ltv.
        startTracker(eventName, scope, attributes, "");
    }

    /**
     * EventTracker waits for the click id lookup on the calling thread, so it runs on its own
     * thread.
     */
    private void startTracker(final String eventName, final String scope, final JSONObject attributes, final String ltv) {
        // Each call starts its own thread, so events sent close together have no fixed order of
        // completion.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new EventTracker(context, eventName, scope, attributes, ltv).loadParams();
            }
        }).start();
    }

    /**
     * Returns an empty array when nothing is stored or the stored text cannot be read.
     */
    private JSONArray loadPending() {
        try {
            String stored = securePrefs.getEncryptedPrefs().getString(queueKey, null);
            if (stored != null && !stored.isEmpty()) {
                return new JSONArray(stored);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
        return new JSONArray();
    }
}
