package app.push;

import android.app.Activity;

import app.ad.AdData;
import app.ad.AlertBanner;
import app.ad.ConfirmDialog;
import app.ad.InAppDisplayer;
import app.ad.InAppManager;
import app.log.VisitorLogger;
import app.notify.api.PushManager;

/**
 * Shows a scroll-triggered banner (scroll != 0) once ScrollOffsetTracker finds the page scrolled
 * far enough: the counters are raised and the banner appears after its timeDelayPage, by template,
 * as InAppManager does for the banners shown on arrival.
 */
public class InAppTrigger {

    public final String logTag = "NV-IAT";

    public InAppManager manager;
    public AdData ad;

    public InAppTrigger(InAppManager manager, AdData ad) {
        this.manager = manager;
        this.ad = ad;
    }

    public void start() {
        manager.incrementShowCount(ad.notificationId);
        manager.incrementLaunchCount(ad.notificationId);
        PushManager.mainHandler.postDelayed(new Runnable() {
            public void run() {
                Activity activity = manager.getActivity(manager.context);
                if (activity != null && !activity.isFinishing()) {
                    show();
                }
            }
        }, ad.timeDelayPage * 1000L);
    }

    public void show() {
        try {
            InAppDisplayer banners = new InAppDisplayer(manager.context);
            switch (ad.template) {
                case "1":
                    new AlertBanner(manager.context, ad, manager);
                    break;
                case "2":
                    new ConfirmDialog(manager.context, ad, manager);
                    break;
                case "3":
                    banners.showPrimaryTemplate(ad, manager, 0, null);
                    break;
                case "7":
                    banners.showPrimaryTemplate(ad, manager, 1, null);
                    break;
                case "101":
                    banners.showPrimaryTemplate(ad, manager, 0, manager.tokenValues);
                    break;
                case "4":
                case "102":
                    banners.showSecondaryTemplate(ad, manager, 0, manager.tokenValues);
                    break;
                case "8":
                    banners.showSecondaryTemplate(ad, manager, 1, manager.tokenValues);
                    break;
                case "5":
                case "6":
                    int contentType = ad.template.equals("5") ? 0 : 1;
                    if (ad.pos == 0) {
                        banners.showPositionedAtStart(ad, manager, contentType);
                    } else if (ad.pos == 1) {
                        banners.showPositionedAtEnd(ad, manager, contentType);
                    }
                    break;
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }
}
