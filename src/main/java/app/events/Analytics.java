/*
 * Builds one result object per call and posts it to the main thread, where it reaches
 * PushManager.inAppCallback if one is set. Every call also writes one log line: INFO when the
 * status is "success", and WARN for anything else, including a null status.
 */
package app.events;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import app.log.VisitorLogger;
import app.notify.api.PushManager;

/**
 * Reports the outcome of an event, user or banner call to the app's InAppCallback as
 * {"status", "eventName", "message", "code", "attributes", "type"}.
 */
public class Analytics {
    public final String logTag = "NV-AN";

    public void record(String eventName, String status, String message, double code, String type) {
        // Shorthand for the six-argument form, with no attributes.
        record(eventName, status, message, code, null, type);
    }

    /**
     * Logs the outcome and, when the app has set a callback, hands it over on the main thread. A
     * null attributes object is left out of the result.
     */
    public void record(String eventName, String status, String message, double code, JSONObject attributes, String type) {
        VisitorLogger.log("success".equals(status) ? VisitorLogger.LogLevel.INFO : VisitorLogger.LogLevel.WARN, logTag,
                type + " " + eventName + " : " + status + " (" + code + ") " + message, 1);
        try {
            final JSONObject response = new JSONObject();
            response.put("status", status);
            response.put("eventName", eventName);
            response.put("message", message);
            // put throws for a NaN or infinite code. The catch below then logs the error and no
            // callback is posted.
            response.put("code", code);
            response.put("attributes", attributes);
            response.put("type", type);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The callback is read when the runnable runs, not when it is posted. A
                    // callback set or cleared in between therefore takes effect.
                    if (PushManager.inAppCallback != null) {
                        PushManager.inAppCallback.onResponse(response);
                    }
                }
            });
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }
}
