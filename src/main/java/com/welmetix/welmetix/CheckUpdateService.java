/*
 * Works out on each start whether the app was just updated and reports the matching event.
 * onStartCommand runs checkForUpdate, which reads preferences on a background thread that shares
 * IsUpdated and VER_CODE with AppUpdateReceiver through PlainPrefs. A set IsUpdated flag leads to
 * handleUpdateFound, which posts a settings event send to the main thread and clears the flags.
 * Otherwise startInstallWork posts PushManager's first-launch check to the main thread.
 */
package com.welmetix.welmetix;

import app.log.VisitorLogger;

import app.prefs.PlainPrefs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import app.notify.api.PushManager;

import app.events.SettingsApiClient;

public class CheckUpdateService extends Service {
    public final String logTag = "NV-CUS";
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Starts the check thread and returns at once. The thread reads the installed version code,
     * the stored VER_CODE and the IsUpdated flag, and each falls back to 1, 1 or false if its
     * lookup throws.
     */
    public void checkForUpdate(){
        final  Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();

                PlainPrefs plainPrefs = new PlainPrefs(CheckUpdateService.this);
                int verCode = 1;
                try {
                    verCode = getPackageManager()
                            .getPackageInfo(getPackageName(), 0).versionCode;
                }catch (Exception e){
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-CUS","Error1 = "+e, 0);
                }

                int prevVersion = 1;
                try {
                    prevVersion = plainPrefs.getPrefs().getInt("VER_CODE", 1);
                }catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-CUS","Error2 = "+e, 0);
                }
                boolean isUpdated = false;
                try {
                    isUpdated = plainPrefs.getPrefs()
                            .getBoolean("IsUpdated", false);
                }catch (Exception e){
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-CUS","Error3 = "+e, 0);
                }
                // A flag already set when the check starts is reported straight away, without
                // polling.
                if(isUpdated){
                    VisitorLogger.logWithContext(CheckUpdateService.this, VisitorLogger.LogLevel.INFO,"NV-CUS", "Event-UPDATE!", 2);
                    handleUpdateFound(plainPrefs);
                }
                else if(verCode > prevVersion) {

                    // Wait up to 20 seconds for the update receiver to flag the update
                    int i = 0;
                    // Each pass polls the flag once and sleeps 1000 ms, and i counts only
                    // completed sleeps. A flag seen on the fourth pass breaks out with i = 3,
                    // while twenty misses leave i = 20.
                    while (i < 20) {

                        try {
                            isUpdated = plainPrefs.getPrefs().
                                    getBoolean("IsUpdated", false);
                        }catch (Exception e){
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-CUS","Error4 = "+e, 0);
                        }
                        if (isUpdated) {
                            VisitorLogger.logWithContext(CheckUpdateService.this, VisitorLogger.LogLevel.INFO,"NV-CUS", "Event-UPDATE!!", 2);
                            handleUpdateFound(plainPrefs);
                            break;
                        }
                        else{
                            try{
                                Thread.sleep(1000);
                                i++;
                            }catch (InterruptedException e){
                                VisitorLogger.logWithContext(CheckUpdateService.this,VisitorLogger.LogLevel.ERROR,"NV-CUS","Error5 = "+e, 1);
                            }
                        }
                    }

                    // Only a loop that never saw the flag reaches i == 20. Storing the new code
                    // means the next check finds verCode equal to prevVersion and goes straight to
                    // the install path.
                    if (i == 20) {

                        VisitorLogger.logWithContext(CheckUpdateService.this,VisitorLogger.LogLevel.INFO,"NV-CUS","Event-INSTALL.", 2);
                        plainPrefs.putInt("VER_CODE",verCode);
                        startInstallWork();
                    }
                }else{
                    // Reached when the installed code is not above the stored one and no flag was
                    // set.
                    VisitorLogger.logWithContext(CheckUpdateService.this,VisitorLogger.LogLevel.INFO,"NV-CUS","Event-INSTALL..", 2);
                    startInstallWork();
                }
                VisitorLogger.logWithContext(CheckUpdateService.this,VisitorLogger.LogLevel.INFO,"NV-CUS","****Checking for App Update is completed****", 2);
            }
        };
        thread.start();
        // Runs right after the thread starts, without waiting for the check to finish.
        stopSelf();
    }

    /**
     * Posts PushManager's first-launch check to the main looper, so it runs on the UI thread even
     * though the check thread calls this.
     */
    public final void startInstallWork(){
        try {
            Handler handler = new Handler(getApplicationContext().getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    PushManager.getInstance(getApplicationContext()).checkFirstLaunch();
                }
            };
            handler.post(runnable);
        }catch(Exception e){
            VisitorLogger.logWithContext(this,VisitorLogger.LogLevel.ERROR,"NV-CUS","Error7 = "+e, 1);
        }
    }

    public final void handleUpdateFound(PlainPrefs plainPrefs){
        try{
            Handler handler = new Handler(getApplicationContext().getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO,"NV-CUS","Found Install/Update Event!!", 0);
                    SettingsApiClient settingsApiClient = new SettingsApiClient(CheckUpdateService.this);
                    settingsApiClient.sendInstallUpdateEvent();
                }
            };
            // The flags below are cleared right after posting, whether or not the posted send has
            // run yet, so a later check does not report the same update again.
            handler.post(runnable);
            plainPrefs.putBoolean("IsUpdated",false);
            plainPrefs.putBoolean("isFirstLaunch",false);
        }catch (Exception e){
            VisitorLogger.logWithContext(this,VisitorLogger.LogLevel.ERROR,"NV-CUS","Error6 = "+e, 1);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VisitorLogger.logWithContext(this,VisitorLogger.LogLevel.INFO,"NV-CUS","****Checking for the App Update****", 2);
        // Each start command launches a fresh check thread.
        checkForUpdate();
        return super.onStartCommand(intent, flags, startId);
    }
}
