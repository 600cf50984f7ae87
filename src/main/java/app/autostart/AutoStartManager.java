/*
 * Decides whether to ask the user to let the app auto-start on certain device brands and, if so,
 * shows an AlertDialog whose positive button opens a vendor settings screen. init stores the
 * Context and helper objects in static fields that every other method reads, so it must run before
 * configureForDevice or any dialog method. configureForDevice filters Build.BRAND, checkConditions
 * applies two cool-down checks against times kept in PlainPrefs, and openForBrand routes to a
 * per-brand method. Those methods show either a dialog bound to one component or a dialog whose
 * click handler tries several components in turn, catching each failure before it tries the next.
 * Each dialog shown stamps nvLastADShownTime, which feeds the next cool-down check.
 */
package app.autostart;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import java.util.Date;

import app.device.AppIconLoader;
import app.device.DateUtils;
import app.device.NvUtils;
import app.log.VisitorLogger;
import app.prefs.PlainPrefs;

/**
 * All state is static, so the instance returned by init serves only as the receiver for the three
 * instance methods: configureForDevice, checkConditions and isResumeTimeReached.
 */
public class AutoStartManager {
    /**
     * Shared by every launch and dialog method and set only by init; the dialog builders log an
     * error instead of showing anything while it is still null.
     */
    public static Context context;

    /**
     * Holds the most recently built dialog; each call to showPermissionDialog or showLaunchDialog
     * replaces it without dismissing the previous one.
     */
    public static AlertDialog dialog = null;
    public static PlainPrefs prefs;
    public static AutoStartManager instance;
    /**
     * Never changed in this class; it appears only in the diagnostic log lines of the two dialog
     * builders.
     */
    public static int configChangeFlag = 0;
    public static NvUtils packageChecker;

    /**
     * Read by checkConditions for the cool-down intervals; the dialog builders create their own
     * local AppIconLoader instead of using this field.
     */
    public static AppIconLoader configStore;

    /**
     * Starts true, becomes false when a dialog is shown and true again when it is dismissed; in
     * this class it is only reported in log output.
     */
    public static boolean permissionDialogCancelled = true;

    /**
     * Failures are logged and then rethrown to the caller rather than swallowed here.
     */
    public static void startComponent(String pkgName, String pkgClass) {
        try {
            context.startActivity(new Intent().setComponent(new ComponentName(pkgName, pkgClass)));
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error21 = " + e, 0);
            throw e;
        }
    }

    /**
     * Resolves the class by name, so it can only target classes loadable by this app;
     * FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity context. An unknown name raises
     * ClassNotFoundException, which is logged and rethrown.
     */
    public static void startClass(String className) throws ClassNotFoundException {
        try {
            Intent intent = new Intent(context, Class.forName(className));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error21 = " + e, 0);
            throw e;
        }
    }

    /**
     * Must run before anything else, because the methods below read context, prefs, packageChecker
     * and configStore. Calling it again keeps the same instance but replaces the context and
     * rebuilds all three helpers with the new one.
     */
    public static AutoStartManager init(Context pContext) {
        context = pContext;
        if (instance == null) {
            instance = new AutoStartManager();
        }

        prefs = new PlainPrefs(context);
        packageChecker = new NvUtils(context);

        configStore = new AppIconLoader(context);

        return instance;
    }

    public void configureForDevice() {
        try {
            // BRAND is lowercased so the comparisons below and the switch in openForBrand match
            // whatever case the device reports.
            String manufacturer = Build.BRAND.toLowerCase();
            // Only these seven strings reach checkConditions from here; the other cases in
            // openForBrand are reachable only by calling it directly. Any exception on this path
            // is logged as Error1 rather than thrown.
            if (manufacturer.equals("asus") || manufacturer.equals("xiaomi") || manufacturer.equals("letv") ||
                    manufacturer.equals("honor") || manufacturer.equals("oppo") || manufacturer.equals("vivo") ||
                    manufacturer.equals("nokia")) {
                checkConditions(manufacturer);
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-ASBS", "No Device found for AutoStart Configuration..", 0);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error1 = " + e, 0);
        }
    }

    /**
     * Gates the prompt on two cool-downs: time since the last push and time since the last dialog.
     * Each check runs only when its preference key exists and holds non-empty text; a missing key
     * leaves its flag true. Example: no nvLastPushRecTime stored, nvLastADShownTime stored and
     * isResumeTimeReached returns false for it, so flagPush is true, flagDialog is false, the
     * AS_Dialog line is logged and no dialog appears.
     */
    public final void checkConditions(String manufacturer) {
        try {
            // Both flags start true so that absent history allows the prompt; interval is reused
            // by both checks.
            boolean flagPush = true;
            boolean flagDialog = true;
            int interval = 0;
            if (prefs.getPrefs().contains("nvLastPushRecTime")) {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-ASBS", "Checking for AS_Push condition!", 2);
                String pushTime = prefs.getPrefs().getString("nvLastPushRecTime", null);

                if (pushTime != null && !pushTime.isEmpty()) {
                    try {
                        // isResumeTimeReached catches its own exceptions, so this catch only sees
                        // failures from the config lookup or parseInt. A non-integer value logs
                        // Error2 and leaves flagPush true, so a bad setting doesn't block the
                        // prompt.
                        interval = Integer.parseInt(configStore.getConfigValue("nv_showDialogAfterLastPushReceived", "0"));
                        flagPush = isResumeTimeReached(pushTime, interval);
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error2 = " + e, 0);
                    }
                }
            }
            // The dialog cool-down is checked only once the push cool-down has passed; when
            // flagPush is false, flagDialog keeps its true start value and only the AS_Push line
            // is logged.
            if (flagPush) {
                if (prefs.getPrefs().contains("nvLastADShownTime")) {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-ASBS", "Checking for AS_Dialog condition!", 2);
                    String adShownTime = prefs.getPrefs().getString("nvLastADShownTime", null);

                    if (adShownTime != null && !adShownTime.isEmpty()) {
                        try {
                            // Handled like the push interval: a non-numeric value logs Error3 and
                            // leaves flagDialog true.
                            interval = Integer.parseInt(configStore.getConfigValue("nv_showDialogAfterLastAlertShown", "0"));
                            flagDialog = isResumeTimeReached(adShownTime, interval);
                        } catch (Exception e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error3 = " + e, 0);
                        }
                    }
                }
            }

            // Both cool-downs must have passed; when one fails, the matching log line below says
            // which.
            if (flagPush && flagDialog) {
                openForBrand(manufacturer);
            } else {
                if (!flagPush) {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-ASBS", "AS_Push condition -> FALSE", 2);
                }
                if (!flagDialog) {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-ASBS", "AS_Dialog condition -> FALSE", 2);
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error4 = " + e, 0);
        }
    }

    /**
     * The brand must already be lowercase; a brand matching no case does nothing.
     */
    public static void openForBrand(String brand) {
        switch (brand) {
            case "asus":
                openAsusSettings();
                break;
            case "xiaomi":
            case "redmi":
            case "poco":
                openMiuiSettings();
                break;
            case "letv":
                openLetvSettings();
                break;
            case "honor":
                openHuaweiProtectSettings();
                break;
            case "oppo":
                showOppoDialog();
                break;
            case "vivo":
                showVivoDialog();
                break;
            case "nokia":
                openEvenwellSettings();
                // no break: falls through to the OnePlus check
            case "oneplus":
                showOnePlusDialog();
                break;
            case "huawei":
                showHuaweiDialog();
                break;
            case "samsung":
                showSamsungDialog();
                break;

        }
    }

    /**
     * Shows the dialog only when the package is reported installed; otherwise it returns without
     * showing or logging anything.
     */
    public static void openMiuiSettings() {
        try {
            if (packageChecker.isAppInstalled("com.miui.securitycenter")) {
                String pkgName = "com.miui.securitycenter";
                String pkgClass = "com.miui.permcenter.autostart.AutoStartManagementActivity";
                showLaunchDialog(pkgName, pkgClass);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error6 = " + e, 0);
        }
    }

    /**
     * Same pattern with an early return; any exception from the install check or the dialog is
     * logged as Error7.
     */
    public static void openLetvSettings() {
        try {
            if (!packageChecker.isAppInstalled("com.letv.android.letvsafe")) {
                return;
            }
            String pkgName = "com.letv.android.letvsafe";
            String pkgClass = "com.letv.android.letvsafe.AutobootManageActivity";
            showLaunchDialog(pkgName, pkgClass);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error7 = " + e, 0);
        }
    }

    /**
     * Targets the same component as the second step of showHuaweiDialog's click handler, but binds
     * the dialog to that one component with no fallback.
     */
    public static void openHuaweiProtectSettings() {
        try {
            if (!packageChecker.isAppInstalled("com.huawei.systemmanager")) {
                return;
            }
            String pkgName = "com.huawei.systemmanager";
            String pkgClass = "com.huawei.systemmanager.optimize.process.ProtectActivity";
            showLaunchDialog(pkgName, pkgClass);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error8 = " + e, 0);
        }
    }

    /**
     * Any exception from the install check or the dialog is logged as Error5 and not thrown.
     */
    public static void openAsusSettings() {
        try {
            if (!packageChecker.isAppInstalled("com.asus.mobilemanager")) {
                return;
            }
            String asusPackage = "com.asus.mobilemanager";
            String asusClass = "com.asus.mobilemanager.powersaver.PowerSaverSettings";
            showLaunchDialog(asusPackage, asusClass);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error5 = " + e, 0);
        }
    }

    /**
     * Runs in the case that falls through to showOnePlusDialog, so two dialogs can be shown one
     * after the other; the second replaces the dialog field.
     */
    public static void openEvenwellSettings() {
        try {
            if (!packageChecker.isAppInstalled("com.evenwell.powersaving.g3")) {
                return;
            }
            String pkgName = "com.evenwell.powersaving.g3";
            String pkgClass = "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity";
            showLaunchDialog(pkgName, pkgClass);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error15 = " + e, 0);
        }
    }

    /**
     * The click handler tries up to three components in order, each only after the previous launch
     * threw. The install check passes if either package is reported and sits outside any try, so
     * an exception from it reaches the caller; on the checkConditions path it is logged as Error4.
     */
    public static void showOppoDialog() {
        if (packageChecker.isAppInstalled("com.coloros.safecenter") || packageChecker
                .isAppInstalled("com.oppo.safe")) {
            showPermissionDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pkgName = "com.coloros.safecenter";
                    String pkgClass = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
                    try {
                        // A failed launch rethrows from startComponent, which drops into the
                        // fallback below; the third attempt goes back to the first package with a
                        // different activity path.
                        launchComponent(pkgName, pkgClass);
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error9 = " + e, 0);
                        try {
                            String fallbackName = "com.oppo.safe";
                            String fallbackClass = "com.oppo.safe.permission.startup.StartupAppListActivity";
                            launchComponent(fallbackName, fallbackClass);
                        } catch (Exception e2) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error10 = " + e2, 0);
                            try {
                                pkgName = "com.coloros.safecenter";
                                pkgClass = "com.coloros.safecenter.startupapp.StartupAppListActivity";
                                launchComponent(pkgName, pkgClass);
                            } catch (Exception e3) {
                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error11 = " + e3, 0);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Same three-step chain across two packages; success at any step ends it, and if all three
     * throw, Error12 to Error14 are logged and nothing opens.
     */
    public static void showVivoDialog() {
        if (packageChecker.isAppInstalled("com.iqoo.secure") || packageChecker
                .isAppInstalled("com.vivo.permissionmanager")) {
            showPermissionDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pkgName = "com.iqoo.secure";
                    String pkgClass = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity";
                    try {
                        launchComponent(pkgName, pkgClass);
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error12 = " + e, 0);
                        try {
                            String fallbackName = "com.vivo.permissionmanager";
                            String fallbackClass = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
                            launchComponent(fallbackName, fallbackClass);
                        } catch (Exception e2) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error13 = " + e2, 0);
                            try {
                                pkgName = "com.iqoo.secure";
                                pkgClass = "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager";
                                launchComponent(pkgName, pkgClass);
                            } catch (Exception e3) {
                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error14 = " + e3, 0);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * All three candidates share one package and differ only in activity path; the log labels
     * Error9 to Error11 match those in showOppoDialog, so log text alone doesn't tell the two
     * apart.
     */
    public static void showSamsungDialog() {
        if (packageChecker.isAppInstalled("com.samsung.android.lool") || packageChecker
                .isAppInstalled("com.samsung.android.sm.ui.battery.BatteryActivity")) {
            showPermissionDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pkgName = "com.samsung.android.lool";
                    String pkgClass = "com.samsung.android.sm.ui.battery.BatteryActivity";
                    try {
                        launchComponent(pkgName, pkgClass);
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error9 = " + e, 0);
                        try {
                            String fallbackName = "com.samsung.android.lool";
                            String fallbackClass = "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity";
                            launchComponent(fallbackName, fallbackClass);
                        } catch (Exception e2) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error10 = " + e2, 0);
                            try {
                                pkgName = "com.samsung.android.lool";
                                pkgClass = "com.samsung.android.sm.battery.ui.BatteryActivity";
                                launchComponent(pkgName, pkgClass);
                            } catch (Exception e3) {
                                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error11 = " + e3, 0);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Two-step chain: the startup list activity first, then the same protect activity that
     * openHuaweiProtectSettings opens directly.
     */
    public static void showHuaweiDialog() {
        if (packageChecker.isAppInstalled("com.huawei.systemmanager") || packageChecker
                .isAppInstalled("com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")) {
            showPermissionDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pkgName = "com.huawei.systemmanager";
                    String pkgClass = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
                    try {
                        launchComponent(pkgName, pkgClass);
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error9 = " + e, 0);
                        try {
                            pkgName = "com.huawei.systemmanager";
                            pkgClass = "com.huawei.systemmanager.optimize.process.ProtectActivity";
                            launchComponent(pkgName, pkgClass);
                        } catch (Exception e2) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error10 = " + e2, 0);
                        }
                    }
                }
            });
        }
    }

    /**
     * Unlike the component launches, the second step sets FLAG_ACTIVITY_NEW_TASK itself, and its
     * failure ends the chain with Error10.
     */
    public static void showOnePlusDialog() {
        if (packageChecker.isAppInstalled("com.oneplus.security") || packageChecker
                .isAppInstalled("com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")) {
            // If the OnePlus chain-launch screen fails, the fallback opens the settings screen
            // named by its intent action.
            showPermissionDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pkgName = "com.oneplus.security";
                    String pkgClass = "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity";
                    try {
                        launchComponent(pkgName, pkgClass);
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error9 = " + e, 0);
                        try {
                            context.startActivity(new Intent("com.android.settings.action.BACKGROUND_OPTIMIZE").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e2) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error10 = " + e2, 0);
                        }
                    }
                }
            });
        }
    }

    /**
     * Passes straight to startClass, so the same logging and rethrow apply.
     */
    public static void launchClass(String pkgClass) throws ClassNotFoundException {
        startClass(pkgClass);
    }

    /**
     * Every click handler calls this, so the rethrow from startComponent is what moves their
     * fallback chains to the next candidate.
     */
    public static void launchComponent(String pkgName, String pkgClass) {
        startComponent(pkgName, pkgClass);
    }

    /**
     * The caller supplies the positive-button action, which lets the vendor methods attach their
     * fallback chains. The neutral button has no listener, so pressing it only closes the dialog.
     * Any exception while building or showing is logged as Error20 and not thrown.
     */
    public static void showPermissionDialog(DialogInterface.OnClickListener btnListener) {
        try {
            String dialogTitle;
            String dialogDesc;
            String btnOneName;
            String btnTwoName;

            VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-ASBS", "2 -> configChangeFlag = " + configChangeFlag +
                    ", isPermissionDialogCancelled = " + permissionDialogCancelled, 2);

            if (context != null) {
                // The show time is stamped before the dialog is built, so the dialog cool-down
                // restarts even if building or showing fails afterwards.
                recordAdShownTime();

                // Each of the four texts is looked up by its key together with a built-in default
                // text.
                AppIconLoader configStore = new AppIconLoader(context);
                dialogTitle = configStore.getConfigValue("nv_auto_start_dialog_title", "Need Permission");
                dialogDesc = configStore.getConfigValue("nv_auto_start_dialog_desc", "Allow App for auto_start in Settings.");
                btnOneName = configStore.getConfigValue("nv_auto_start_dialog_btnOneName", "Allow");
                btnTwoName = configStore.getConfigValue("nv_auto_start_dialog_btnTwoName", "Deny");

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // setCancelable(false) stops back presses and outside touches from closing the
                // dialog, so the user has to pick one of the two buttons.
                builder.setMessage(dialogDesc)
                        .setTitle(dialogTitle)
                        .setPositiveButton(btnOneName, btnListener)
                        .setNeutralButton(btnTwoName, null)
                        .setCancelable(false);

                dialog = builder.create();

                // These two listeners keep permissionDialogCancelled in step with visibility:
                // false from show until dismissal, which either button press triggers.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        permissionDialogCancelled = true;
                    }
                });
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        permissionDialogCancelled = false;
                    }
                });
                dialog.show();
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error19 => Found context NULL.", 0);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error20 = " + e, 0);
        }
    }

    /**
     * Differs from showPermissionDialog only in its positive action, which launches the one given
     * component; the parameters are final because the anonymous listener captures them. A failed
     * launch is logged as Error16 and nothing else is tried.
     */
    public static void showLaunchDialog(final String pkgName, final String pkgClass) {
        try {
            String dialogTitle;
            String dialogDesc;
            String btnOneName;
            String btnTwoName;

            VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-ASBS", "1 -> configChangeFlag = " + configChangeFlag +
                    ", isPermissionDialogCancelled = " + permissionDialogCancelled, 2);

            if (context != null) {
                // As in showPermissionDialog, the timestamp is written before the dialog exists.
                recordAdShownTime();

                AppIconLoader configStore = new AppIconLoader(context);
                dialogTitle = configStore.getConfigValue("nv_auto_start_dialog_title", "Need Permission");
                dialogDesc = configStore.getConfigValue("nv_auto_start_dialog_desc", "Allow App for auto_start in Settings.");
                btnOneName = configStore.getConfigValue("nv_auto_start_dialog_btnOneName", "Allow");
                btnTwoName = configStore.getConfigValue("nv_auto_start_dialog_btnTwoName", "Deny");

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(dialogDesc)
                        .setTitle(dialogTitle)

                        .setPositiveButton(btnOneName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    launchComponent(pkgName, pkgClass);
                                } catch (Exception e) {
                                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error16 = " + e, 0);
                                }
                            }
                        })
                        .setNeutralButton(btnTwoName, null)
                        .setCancelable(false);

                // Overwrites the shared field, so only the latest dialog stays reachable through
                // it.
                dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        permissionDialogCancelled = true;
                    }
                });
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        permissionDialogCancelled = false;
                    }
                });
                dialog.show();
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error17 => Found context NULL.", 0);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error18 = " + e, 0);
        }
    }

    /**
     * Replaces the stored dialog time with a fresh string from DateUtils. isResumeTimeReached
     * later parses this value with the pattern yyyy-MM-dd HH:mm:ss, so the two must agree. A value
     * that fails to parse makes that check return false, which keeps the prompt suppressed.
     */
    public static void recordAdShownTime() {
        try {
            if (prefs.getPrefs().contains("nvLastADShownTime")) {
                prefs.removeKey("nvLastADShownTime");
            }

            prefs.putString("nvLastADShownTime", DateUtils.formatNowPlusHours(null));
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error22 = " + e, 0);
        }
    }

    /**
     * Returns true only when DateUtils.diffMillis gives a positive value for now against the last
     * event time passed through DateUtils.addMinutes with interval. Every other outcome returns
     * false: zero or negative difference, either date null, or any exception. Example: a stored
     * time in another format fails to parse, the exception or null date leads to false, and
     * checkConditions then shows no dialog.
     */
    public final boolean isResumeTimeReached(String lastEventTime, int interval) {
        try {
            String dateFormat = "yyyy-MM-dd HH:mm:ss";
            Date afterIntervalTime = DateUtils.addMinutes(interval, DateUtils.parseDate(lastEventTime, dateFormat));
            Date nowTime = DateUtils.parseNow(dateFormat);

            if (afterIntervalTime != null && nowTime != null) {
                long diff = DateUtils.diffMillis(nowTime, afterIntervalTime);
                // A difference of exactly zero counts as not yet reached.
                if (diff > 0) {
                    return true;
                }
                // Only this path logs the remaining wait; null dates and exceptions fall through
                // to the final false without it.
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-ASBS", "Auto-Start Permission will resume after " +
                        DateUtils.formatDuration(nowTime, afterIntervalTime), 0);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-ASBS", "Error23 = " + e, 0);
        }

        return false;
    }
}
