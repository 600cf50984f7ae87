/*
 * Single-method callback that receives all the center's counts together in one JSON object.
 */
package app.callbacks;

import org.json.JSONObject;

/**
 * Receives the center counts as {"totalCount", "tabOneCount", "tabTwoCount", "tabThreeCount"}.
 */
public interface NotificationCenterCallback {
    void onCenterData(JSONObject data);
}
