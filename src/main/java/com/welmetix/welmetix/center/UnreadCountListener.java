package com.welmetix.welmetix.center;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;
import com.welmetix.welmetix.interfaces.OnTabUnreadPushCountListener;

/**
 * Receives per-tab unread counts, possibly off the main thread, and posts tab construction to the
 * main looper.
 */
public class UnreadCountListener implements OnTabUnreadPushCountListener {

    public final TabLayout tabLayout;
    public final LinearLayout container;
    public final Bundle bundle;
    public final NotificationsListActivity activity;

    public UnreadCountListener(NotificationsListActivity activity, TabLayout tabLayout, LinearLayout container, Bundle bundle) {
        this.activity = activity;
        this.tabLayout = tabLayout;
        this.container = container;
        this.bundle = bundle;
    }

    @Override
    public void unreadCountForTabs(int firstUnreadCount, int secondUnreadCount, int thirdUnreadCount) {
        new Handler(Looper.getMainLooper()).post(new TabSetupRunnable(this, firstUnreadCount, secondUnreadCount, thirdUnreadCount));
    }

}
