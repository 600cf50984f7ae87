/*
 * Single-method callback that receives each SDK event as one JSON object.
 */
package app.callbacks;

import org.json.JSONObject;

/**
 * Receives SDK events as {"status", "eventName", ...}, for example Push_Registered and Push_Clicked.
 */
public interface InAppCallback {
    void onResponse(JSONObject response);
}
