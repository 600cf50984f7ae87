/*
 * Callback receiving three int counts, one per tab; @Keep retains it and its method.
 */
package com.welmetix.welmetix.interfaces;

import androidx.annotation.Keep;

@Keep
public interface OnTabUnreadPushCountListener {
    @Keep
    void unreadCountForTabs(int firstTabCount, int secondTabCount, int thirdTabCount);
}
