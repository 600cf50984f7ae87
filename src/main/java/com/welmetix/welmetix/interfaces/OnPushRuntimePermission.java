/*
 * Callback that receives one JSONObject about a popup; @Keep retains it under shrinking.
 */
package com.welmetix.welmetix.interfaces;

import androidx.annotation.Keep;

import org.json.JSONObject;

@Keep
public interface OnPushRuntimePermission {
    @Keep
    void getPopupInfo(JSONObject popupInfo);
}
