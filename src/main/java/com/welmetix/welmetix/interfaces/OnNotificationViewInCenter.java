/*
 * Callback receiving an int count and a list of notification id strings; @Keep retains it.
 */
package com.welmetix.welmetix.interfaces;

import androidx.annotation.Keep;

import java.util.ArrayList;

@Keep
public interface OnNotificationViewInCenter {
    @Keep
    void getViewCount(int count, ArrayList<String> notificationIds);
}
