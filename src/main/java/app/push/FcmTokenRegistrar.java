/*
 * Gets the Firebase Cloud Messaging token and starts server registration through
 * PushSubscribeTask. fetchToken runs only when a sender ID is stored and push is not switched off.
 * It asks Firebase for the token, and the completion listener passes the result to onTokenResult.
 * onTokenResult rejects unusable tokens and compares the token with the one last stored under
 * GCM_Registration_ID. It records its choice in the token field and hands that field to a new
 * PushSubscribeTask.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import app.device.DeviceInfo;
import app.log.VisitorLogger;
import app.prefs.PlainPrefs;

public class FcmTokenRegistrar implements DeviceInfo {
    public final String logTag = "NV-SRIA";
    public Context context;
    public PlainPrefs prefs;
    public String token = null;

    public FcmTokenRegistrar(Context context) {
        this.context = context;
        prefs = new PlainPrefs(context);
    }

    /**
     * The token field is only set when the token changed or registration is forced. Otherwise it
     * keeps its earlier value, null on a fresh instance, and PushSubscribeTask then skips the
     * request because subscriptionId is null.
     */
    public final void onTokenResult(Boolean forceRegister, Task<String> task) {
        if (!task.isSuccessful()) {
            VisitorLogger.logWithData(VisitorLogger.LogLevel.ERROR, logTag, "Retrieving TOKEN Failed."+task.getException(), 1, new JSONObject());
            return;
        }

        String token = task.getResult();
        // Rejects null, empty, the literal "null" and "BLACKLISTED" in any letter case.
        if ((token != null && !token.equals("") && !token.equalsIgnoreCase("BLACKLISTED")) && !token.equals("null")) {
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "NV_FCM Token : "+token,1);
            SharedPreferences pref = prefs.getPrefs();
            String previousToken = pref.getString("GCM_Registration_ID", "");
            // GCM_Registration_ID is written by PushSubscribeTask only after the server confirms
            // registration, so a failed registration counts as a changed token next time.
            boolean tokenChanged = !previousToken.equals(token);
            if (tokenChanged) {
                this.token = token;
            } else if (forceRegister) {
                this.token = previousToken;
            }

            // Below Android 13 registration starts at once; from Android 13 on it waits until the
            // permission popup flag is set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                new PushSubscribeTask(context, this.token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                SharedPreferences prefs = this.prefs.getPrefs();
                boolean isPushPermissionPopupShown = prefs.getBoolean("nv_isPushPermissionPopupShown",false);
                if (isPushPermissionPopupShown)  {
                    new PushSubscribeTask(context, this.token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else {
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "NV_FCM Token :: = " +token,1);
        }
    }

    public void fetchToken(Boolean forceRegister) {
        SharedPreferences prefs = this.prefs.getPrefs();
        String senderId = prefs.getString("senderID", null);
        String pushActive = prefs.getString("nvPushActive",null);
        // A pushActive value of "0" switches token fetching off, as does a missing value.
        if (senderId !=null && pushActive!=null && !pushActive.equals("0")) {
            try {
                // The listener receives the task after Firebase completes it, whether it succeeded
                // or not, and onTokenResult checks which.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task-> onTokenResult(forceRegister, task));
            } catch (Exception e) {
                VisitorLogger.logWithData(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = "+e, 1, new JSONObject());
            }
        }
    }
}
