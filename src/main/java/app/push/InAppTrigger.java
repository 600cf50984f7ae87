package app.push;

import java.util.ArrayList;

import app.ad.AdData;
import app.ad.InAppManager;

/**
 * Shows a scroll-triggered banner (scroll != 0) once ScrollOffsetTracker finds the page scrolled
 * far enough: the banner goes through InAppManager's show rules again as one without a scroll
 * trigger, so the counters are raised and it appears after its timeDelayPage, by template.
 */
public class InAppTrigger {

    public InAppManager manager;
    public AdData ad;

    public InAppTrigger(InAppManager manager, AdData ad) {
        this.manager = manager;
        this.ad = ad;
    }

    public void start() {
        ad.scroll = 0;
        manager.eligibleNotifications = new ArrayList<>();
        manager.eligibleNotifications.add(ad);
        manager.showEligibleNotifications();
    }
}
