/*
 * Callback that hands one JSONObject of data to the implementer; @Keep retains it under shrinking.
 */
package com.welmetix.welmetix.interfaces;

import androidx.annotation.Keep;

import org.json.JSONObject;

@Keep
public interface OnCenterDataListener {
    @Keep
    void getData(JSONObject data);
}
