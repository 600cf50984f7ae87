/*
 * Wraps one private SharedPreferences file with typed writers. Each writer opens a fresh editor
 * and applies one change. A null context or any exception is logged under the NV-PM tag instead of
 * being thrown, and reads go straight through getPrefs.
 */
package app.prefs;

import static app.log.VisitorLogger.LogLevel.ERROR;

import android.content.Context;
import android.content.SharedPreferences;

import app.log.VisitorLogger;

public class PlainPrefs {

    public Context context;

    public PlainPrefs(Context context){
        this.context = context;
    }

    public final SharedPreferences.Editor getEditor(){
        // A new editor on each call; apply makes the change visible in memory at once and saves it
        // to disk in the background.
        return getPrefs().edit();
    }

    public SharedPreferences getPrefs(){
        // Always opens the same named file in private mode, so every PlainPrefs instance in the
        // app shares its data.
        return context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value){
        // A null context is logged and the write skipped; getPrefs and removeKey have no such
        // check and rely on their catch instead.
        if(context !=null){
            try {
                getEditor().putString(key, value).apply();
            }
            catch (Exception e){
                VisitorLogger.logWithContext(context,ERROR,"NV-PM","Error1 = "+e, 0);
            }
        }
        else {
            VisitorLogger.log(ERROR,"NV-PM","Found Context NULL.", 0);
        }

    }

    public void putInt(String key, int value){
        if(context !=null) {
            try {

             getEditor().putInt(key, value).apply();
            }
            catch (Exception e){
                VisitorLogger.logWithContext(context,ERROR,"NV-PM","Error2 = "+e, 0);
            }
        }
        else {
            VisitorLogger.log(ERROR,"NV-PM","Found Context NULL...", 0);
        }
    }

    public void putBoolean(String key, boolean value){
        if(context !=null) {
            try {
                getEditor().putBoolean(key, value).apply();
            }

            catch (Exception e){
                VisitorLogger.logWithContext(context,ERROR,"NV-PM","Error3 = "+e, 0);
            }
        }
        else {
            VisitorLogger.log(ERROR,"NV-PM","Found Context NULL....", 0);
        }
    }

    public void putLong(String key, long value){
        if(context !=null) {
            try {
                getEditor().putLong(key, value).apply();
            }

            catch (Exception e){
                VisitorLogger.logWithContext(context,ERROR,"NV-PM","Error4 = "+e, 0);

            }
        }
        else {
            VisitorLogger.log(ERROR,"NV-PM","Found Context NULL..", 0);
        }
    }

    public void removeKey(String key){
        try {
            // With a null context the exception from getPrefs is caught here and logged.
            getEditor().remove(key).apply();
        }
        catch (Exception e){
            VisitorLogger.logWithContext(context,ERROR,"NV-PM","Error5 = "+e, 0);
        }
    }
}
