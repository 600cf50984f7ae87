/*
 * setBadgeCount finds the launcher component through the package manager's launch intent and
 * broadcasts the count with that component's package and class names. It keeps no state, so calls
 * may come in any order, and the latest one wins on the launcher.
 */
package app.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.log.VisitorLogger;

/**
 * Shows the unread push count (prefs "badge_count") on the launcher icon. Launchers that support
 * badges listen for the BADGE_COUNT_UPDATE broadcast naming the app's launcher activity; 0 clears
 * the badge.
 */
public class BadgeManager {

    public static final String logTag = "NV-BM";

    public static void setBadgeCount(Context context, int count) {
        try {
            // An app without a launcher activity gets null here and no badge, logged as Error1.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ComponentName launcher = launchIntent != null ? launchIntent.getComponent() : null;
            if (launcher == null) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = No launcher activity for the badge.", 0);
                return;
            }
            Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            badgeIntent.putExtra("badge_count", count);
            badgeIntent.putExtra("badge_count_package_name", launcher.getPackageName());
            badgeIntent.putExtra("badge_count_class_name", launcher.getClassName());
            // The broadcast is one-way: no result comes back, and launchers that don't listen for
            // it show no badge.
            context.sendBroadcast(badgeIntent);
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "Badge count = " + count, 2);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
    }
}
