/*
 * Starts the settings request and the install and update lifecycle events through EventApiClient.
 * Settings always goes through the pending list. Lifecycle events go straight to
 * EventApiClient.sendInstallEvent while events are active, and are otherwise stored for
 * EventApiClient.send() to replay.
 */
package app.events;

import android.content.Context;

import org.json.JSONObject;

import app.log.VisitorLogger;
import app.notify.api.PushManager;

/**
 * Start-up settings request and the install and update lifecycle events.
 */
public class SettingsApiClient {
    public final String logTag = "NV-SAC";
    public Context context;

    public SettingsApiClient(Context context) {
        this.context = context;
    }

    /**
     * Asks for the settings once more, after the start-up work (device, advertising and click ids)
     * has had its turn. The request waits in the pending list and goes out with the next replay,
     * at once while events are active.
     */
    public void requestSettings() {
        try {
            JSONObject request = new JSONObject();
            request.put("apiType", "settings");
            // The flag travels inside the stored request. EventApiClient.send() looks only at
            // apiType when it replays the request.
            request.put("nvIsTriggerSettingsApiAgain", true);
            new EventApiClient(context).send(request);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }

    public void sendFirstLaunch() {
        sendLifecycleEvent("install");
    }

    public void sendInstallUpdateEvent() {
        sendLifecycleEvent("update");
    }

    /**
     * Same rule as PushManager.trackEvent for install and update: sent at once while events are
     * active, otherwise stored by name only for a later replay.
     */
    private void sendLifecycleEvent(String eventName) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Lifecycle event = " + eventName, 1);
        EventApiClient eventApiClient = new EventApiClient(context);
        if (PushManager.analyticsActive) {
            // Sent at once without being stored, so it is not replayed later.
            eventApiClient.sendInstallEvent(eventName, new JSONObject(), null);
        } else {
            try {
                // The stored entry has no attributes or scope, so the replay passes null for both.
                JSONObject request = new JSONObject();
                request.put("eventName", eventName);
                request.put("apiType", "nv_event");
                eventApiClient.send(request);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
            }
        }
    }
}
