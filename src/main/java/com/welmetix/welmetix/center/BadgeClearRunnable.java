package com.welmetix.welmetix.center;

import java.util.Objects;

public class BadgeClearRunnable implements Runnable {
    public final TabSetupRunnable setupRunnable;

    public BadgeClearRunnable(TabSetupRunnable setupRunnable) {
        this.setupRunnable = setupRunnable;
    }

    @Override
    public void run() {
        // Does nothing if tab 0 is already marked or the user has moved to another tab.
        if (!setupRunnable.unreadListener.activity.allTabSeen && setupRunnable.unreadListener.tabLayout.getSelectedTabPosition() == 0) {
            setupRunnable.unreadListener.activity.trackVisibleNotifications(setupRunnable.unreadListener.activity.allTabList);
            if (setupRunnable.unreadListener.tabLayout.getTabAt(0) != null) {
                Objects.requireNonNull(setupRunnable.unreadListener.tabLayout.getTabAt(0));
                if (setupRunnable.unreadListener.tabLayout.getTabAt(0).getBadge() != null) {
                    Objects.requireNonNull(Objects.requireNonNull(setupRunnable.unreadListener.tabLayout.getTabAt(0)).getBadge()).setVisible(false);
                }
            }
            setupRunnable.unreadListener.activity.allTabSeen = true;
        }
    }
}
