package com.welmetix.welmetix.center;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Select, reselect and unselect all go through markTabViewed, so leaving a tab also marks it seen.
 */
public class TabSelectedListener implements TabLayout.OnTabSelectedListener {
    public final TabSetupRunnable setupRunnable;
    public final ViewPager pager;

    public TabSelectedListener(TabSetupRunnable setupRunnable, ViewPager pager) {
        this.setupRunnable = setupRunnable;
        this.pager = pager;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        setupRunnable.unreadListener.activity.markTabViewed(tab);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        pager.setCurrentItem(tab.getPosition());
        setupRunnable.unreadListener.activity.markTabViewed(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        setupRunnable.unreadListener.activity.markTabViewed(tab);
    }
}
