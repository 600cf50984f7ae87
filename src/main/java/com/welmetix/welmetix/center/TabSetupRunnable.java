package com.welmetix.welmetix.center;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welmetix.welmetix.R;

import app.notifications.TabsPagerAdapter;

/**
 * Adds up to three tabs, each only if isValidInput accepts its type, name and filtered list. It
 * then adds the strip, the optional header and a pager with one page per tab actually added.
 */
public class TabSetupRunnable implements Runnable {
    public final UnreadCountListener unreadListener;

    public final int firstTabCount;
    public final int secondTabCount;
    public final int thirdTabCount;

    public TabSetupRunnable(UnreadCountListener unreadListener, int firstTabCount, int secondTabCount, int thirdTabCount) {
        this.unreadListener = unreadListener;

        this.firstTabCount = firstTabCount;
        this.secondTabCount = secondTabCount;
        this.thirdTabCount = thirdTabCount;
    }

    @Override
    public void run() {

        if (
                unreadListener.activity.tabsProvider.isValidInput(
                        unreadListener.activity.tabsProvider.getFirstTabType(),
                        unreadListener.activity.tabsProvider.getFirstTabName(),
                        unreadListener.activity.filteredListForTab1)
        ) {
            TabLayout.Tab tab = unreadListener.tabLayout.newTab();
            tab.setTag(unreadListener.activity.tabsProvider.getFirstTabType());
            tab.setText(unreadListener.activity.tabsProvider.getFirstTabName());
            unreadListener.activity.setTabBadgeCount(firstTabCount, tab);

            // The first tab is added already selected, before any selection listener exists.
            unreadListener.tabLayout.addTab(tab, true);
        }
        if (
                unreadListener.activity.tabsProvider.isValidInput(
                        unreadListener.activity.tabsProvider.getSecondTabType(),
                        unreadListener.activity.tabsProvider.getSecondTabName(),
                        unreadListener.activity.filteredListForTab2)
        ) {
            TabLayout.Tab tab = unreadListener.tabLayout.newTab();
            tab.setTag(unreadListener.activity.tabsProvider.getSecondTabType());
            tab.setText(unreadListener.activity.tabsProvider.getSecondTabName());
            unreadListener.activity.setTabBadgeCount(secondTabCount, tab);

            unreadListener.tabLayout.addTab(tab);
        }
        if (
                unreadListener.activity.tabsProvider.isValidInput(
                        unreadListener.activity.tabsProvider.getThirdTabType(),
                        unreadListener.activity.tabsProvider.getThirdTabName(),
                        unreadListener.activity.filteredListForTab3)
        ) {
            TabLayout.Tab tab = unreadListener.tabLayout.newTab();
            tab.setTag(unreadListener.activity.tabsProvider.getThirdTabType());
            tab.setText(unreadListener.activity.tabsProvider.getThirdTabName());
            unreadListener.activity.setTabBadgeCount(thirdTabCount, tab);

            unreadListener.tabLayout.addTab(tab);
        }

        ViewPager viewPager = new ViewPager(unreadListener.activity);
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewPager.setId(R.id.ir_frame_container);

        unreadListener.container.addView(unreadListener.tabLayout);
        // The container is the activity's rootLayout, so the header lands between the tab strip
        // and the pager.
        if (unreadListener.activity.headerMode == 1) {
            unreadListener.activity.rootLayout.addView(unreadListener.activity.createHeaderView(16));
        }

        unreadListener.container.addView(viewPager);

        final TabsPagerAdapter tabsPagerAdapter = new TabsPagerAdapter(
                unreadListener.activity.getSupportFragmentManager(),
                unreadListener.tabLayout.getTabCount(),
                unreadListener.bundle);

        // With 3 tabs, a limit of 2 keeps every page alive; with 1 tab the limit is 1.
        int count = tabsPagerAdapter.getTabsCount() > 1 ? tabsPagerAdapter.getTabsCount() - 1 : 1;
        viewPager.setAdapter(tabsPagerAdapter);
        viewPager.setOffscreenPageLimit(count);
        // Swiping moves the tab indicator, and TabSelectedListener below moves the pager on taps.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(unreadListener.tabLayout));
        viewPager.setCurrentItem(unreadListener.tabLayout.getSelectedTabPosition());
        unreadListener.tabLayout.addOnTabSelectedListener(new TabSelectedListener(this, viewPager));

        final Handler delayedTask = new Handler(Looper.getMainLooper());
        // The initial selection happened before the listener was attached, so after 3 s the first
        // tab is marked viewed by BadgeClearRunnable.
        delayedTask.postDelayed(new BadgeClearRunnable(this), 3000);

        if (unreadListener.activity.progressDialog != null && unreadListener.activity.progressDialog.isShowing()) {
            unreadListener.activity.progressDialog.dismiss();
        }
    }
}
