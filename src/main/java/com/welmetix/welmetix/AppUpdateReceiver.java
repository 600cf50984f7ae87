/*
 * Records an app update in shared preferences when a broadcast arrives. It compares the installed
 * version code with the one stored under VER_CODE. If the installed one is higher, it sets
 * IsUpdated and stores the new code, which CheckUpdateService later reads and clears.
 */
package com.welmetix.welmetix;

import app.log.VisitorLogger;

import app.prefs.PlainPrefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class AppUpdateReceiver extends BroadcastReceiver {
    public final String logTag = "NV-AUR";
    @Override
    public void onReceive(Context context, Intent intent) {

        PlainPrefs plainPrefs = new PlainPrefs(context);

        VisitorLogger.log(VisitorLogger.LogLevel.INFO,"NV-AUR","IN AppUpdateReceiver!!", 1);
        int verCode = 1;
        try {
            verCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        }catch (PackageManager.NameNotFoundException e){
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-AUR","Error1 = "+e, 1);
        }
        SharedPreferences prefs = null;
        // Both versions fall back to 1 when their lookup throws, so if both fail the test below is
        // 1 > 1 and nothing is written.
        int prevVersion = 1;
        try {
            prefs = plainPrefs.getPrefs();
            prevVersion = prefs.getInt("VER_CODE", 1);
        }catch (Exception e){
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-AUR","Error2 = "+e, 1);
        }
        VisitorLogger.log(VisitorLogger.LogLevel.INFO,"NV-AUR","verCode = "+verCode+", prevVersion = "+prevVersion, 1);

        // A higher version code than the stored one means the app was updated
        if(verCode > prevVersion)
        {
            plainPrefs.putBoolean("IsUpdated",true);
            plainPrefs.putInt("VER_CODE",verCode);
        }
    }
}
