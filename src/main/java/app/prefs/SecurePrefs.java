/*
 * Writes and removes strings in an encrypted SharedPreferences file, with keys encrypted by
 * AES-256-SIV and values by AES-256-GCM under a master key. If creating the key or the file fails,
 * the error is logged and null is returned. The write methods then fail inside their own try
 * blocks, where that failure is logged too.
 */
package app.prefs;

import static app.log.VisitorLogger.LogLevel.DEBUG;
import static app.log.VisitorLogger.LogLevel.ERROR;

import android.content.Context;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.log.VisitorLogger;

public class SecurePrefs {

    public Context context;
    public final String tag = "NV-EPM";
    public SecurePrefs(Context context) {
        this.context = context;
    }
    public void putString(String key, String value){
        try {
            getEncryptedPrefs().edit().putString(key, value).apply();
        }
        catch (Exception e){
            // Write errors are logged at DEBUG without context, while removal errors go to ERROR
            // with context.
            VisitorLogger.log(DEBUG, tag,"Error3 = "+e, 0);
        }
    }

    public void removeKey(String key){
        try {
            getEncryptedPrefs().edit().remove(key).apply();
        }
        catch (Exception e){
            VisitorLogger.logWithContext(context,ERROR,tag,"Error4 = "+e, 0);
        }
    }

    public EncryptedSharedPreferences getEncryptedPrefs(){
        // Builds the encrypted wrapper and a new master key on every call; nothing is cached
        // between writes.
        EncryptedSharedPreferences encryptedPrefs = null;
        try {
            encryptedPrefs = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(context,"WelmeTixE",buildMasterKey(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        }catch (Exception e){
            VisitorLogger.log(DEBUG, tag,"Error2 = "+e, 0);
        }
        return encryptedPrefs;
    }

    public final MasterKey buildMasterKey(){
        // Uses the AES256_GCM key scheme, and returns null after logging if building fails.
        MasterKey masterKey=null;
        try {
             masterKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        }catch (Exception e){
            VisitorLogger.log(DEBUG, tag, "Error1 = "+e, 0);
        }
        return masterKey;
    }
}
