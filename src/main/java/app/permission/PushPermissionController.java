/*
 * Decides whether to show a custom push-permission popup, using counters and a pause date kept in
 * PlainPrefs, and launches NVPushPermissionActivity when allowed. evaluatePopup copies limits from
 * the popup design. A stored pause date is then compared with resumeInDays; otherwise the stored
 * session count, the per-session count and PushManager.pendingReset decide. Each refusal or
 * failure goes as a JSON status to PushManager.permissionListener through notifyStatus.
 */
package app.permission;

import static app.log.VisitorLogger.LogLevel.DEBUG;
import static app.log.VisitorLogger.LogLevel.ERROR;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welmetix.welmetix.permission.NVPopupDesign;
import com.welmetix.welmetix.permission.NVPushPermissionActivity;

import app.device.DateUtils;
import app.log.VisitorLogger;
import app.notify.api.PushManager;
import app.prefs.PlainPrefs;

import java.util.Date;

import org.json.JSONObject;

public class PushPermissionController {

    public final String tag = "NV-CC";

    public Context context;

    public NVPopupDesign popupDesign;

    /**
     * The no-arg and context-only constructors leave popupDesign null, while evaluatePopup reads
     * its fields outside the try block and so needs the two-argument form.
     */
    public PushPermissionController(){
    }

    public PushPermissionController(Context context, NVPopupDesign popupDesign){
        this.context = context;
        this.popupDesign = popupDesign;
    }

    public PushPermissionController(Context context){
        this.context = context;
    }

    /**
     * Filled from popupDesign at the start of each evaluation: sessions allowed, pause length in
     * days, and showings allowed per session.
     */
    public int numberOfSessions,resumeInDays,sessionLimit;

    public PlainPrefs prefs;

    public void evaluatePopup() {

        prefs = new PlainPrefs(context);

        numberOfSessions = popupDesign.numberOfSessions;
        resumeInDays = popupDesign.resumeInDays;
        sessionLimit = popupDesign.numberOfTimesPerSession;

        try {

            /** checking popup pause date **/

            if(prefs.getPrefs().contains("nv_pushPermissionPopupPauseDate")){

                String pauseDate = prefs.getPrefs().getString("nv_pushPermissionPopupPauseDate", null);
                VisitorLogger.log(DEBUG,tag,"Permission Popup Pause Date => "+pauseDate, 2);

                // A null or empty stored pause date falls through to the same session-count checks
                // used when no pause date exists.
                if(pauseDate !=null && !pauseDate.isEmpty()){

                    Date pause_date= DateUtils.parseDate(pauseDate,"yyyy-MM-dd HH:mm:ss");
                    Date now = DateUtils.parseNow("yyyy-MM-dd HH:mm:ss");
                    long diff = DateUtils.logElapsedDays(pause_date, now);
                    VisitorLogger.log(DEBUG, tag, "Push Permission Popup Day Difference => "+diff, 0);

                    // Example: with resumeInDays 3 and a pause 1 day old, diff is 1, so the
                    // message reads 2 day(s); at diff 3 or more the pause is cleared and the popup
                    // launches.
                    if (diff>=resumeInDays){

                        prefs.removeKey("nv_pushPermissionPopupPauseDate");
                        launchPopupActivity(false); //Show Popup

                    } else {

                        notifyStatus("fail", "According to the resumeInDays set by the user, next popup will be shown after "+(resumeInDays-diff)+" day(s).");
                    }

                } else {

                    /** checking popup's session count **/

                    int popupSessionCount = prefs.getPrefs().getInt("nv_pushPermissionPopupCount", 0);

                    // The stored count is only read here, never incremented; with numberOfSessions
                    // 3, a count of 3 still allows the popup, while 4 starts a pause.
                    if (numberOfSessions >= popupSessionCount) {

                        // A pending reset defers the popup to the next app launch, whatever the
                        // counts.
                        if(!PushManager.pendingReset){
                            int countInSession = prefs.getPrefs().getInt("nv_pushPermPopupCountInSession", 0);

                            // Strict comparison: sessionLimit 2 allows the popup at countInSession
                            // 0 or 1 and refuses at 2.
                            if(sessionLimit > countInSession){
                                launchPopupActivity(false);
                            }
                            else {
                                notifyStatus("fail", "This session limit has exceeded. Next popup will resume in next session.");
                            }
                        }
                        else {
                            notifyStatus("fail", "Next popup will appear in next app launch.");
                        }

                    }
                    else {

                        // Records the current time for the pause branch above to read on later
                        // calls, and clears the session count so counting restarts after the
                        // pause.
                        prefs.putString("nv_pushPermissionPopupPauseDate", DateUtils.formatNow( "yyyy-MM-dd HH:mm:ss"));
                        prefs.removeKey("nv_pushPermissionPopupCount");
                        notifyStatus("fail", "Session count for popup set by the user has been exceeded. Next popup will resume after resumeInDays condition falls false..");
                    }
                }
            }
            else {
                // Same decision as the empty-pause-date branch above, so keep the two in step when
                // changing either.
                VisitorLogger.log(DEBUG,tag,"-------Checking for Push Permission Popup's session count-------", 0);
                int popupSessionCount = prefs.getPrefs().getInt("nv_pushPermissionPopupCount", 0);

                if (numberOfSessions >= popupSessionCount) {

                    if(!PushManager.pendingReset){
                        int countInSession = prefs.getPrefs().getInt("nv_pushPermPopupCountInSession", 0);

                        if(sessionLimit > countInSession){
                            launchPopupActivity(false);
                        }
                        else {
                            notifyStatus("fail", "This session limit has exceeded. Next popup will resume in next session..");
                        }
                    }
                    else {
                        notifyStatus("fail", "Next popup will appear in next app launch..");
                    }
                }
                else {

                    prefs.putString("nv_pushPermissionPopupPauseDate", DateUtils.formatNow( "yyyy-MM-dd HH:mm:ss"));
                    prefs.removeKey("nv_pushPermissionPopupCount");
                    notifyStatus("fail", "Session count for popup set by the user has been exceeded. Next popup will resume after resumeInDays condition falls false.");
                }
                VisitorLogger.log(DEBUG,tag,"-------Checking END for Push Permission Popup's session count-------", 0);
            }
        }
        catch (Exception e){
            // Any exception during evaluation, including date parsing, is logged and reported as
            // status error.
            VisitorLogger.log(ERROR,tag,"Error1 = "+e, 1);
            notifyStatus("error", "Failed with error :: "+e);
        }
    }

    public int defaultIfNegative(int value, int defaultValue) {
        return value < 0 ? defaultValue : value;
    }

    public String defaultIfNull(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * Sends nothing when no listener is set. This class reports only fail and error, never a
     * success.
     */
    public void notifyStatus(String status, String msg){
        try {
            if(PushManager.permissionListener !=null){
                JSONObject statusInfo = new JSONObject();
                statusInfo.put("status",status);
                statusInfo.put("message",msg);
                PushManager.permissionListener.getPopupInfo(statusInfo);
            }
        }
        catch (Exception e){
            VisitorLogger.log(ERROR,tag,"Error3 = "+e, 1);
        }
    }

    /** Shows the native push prompt **/
    public void showNativePrompt(){
        try {
            launchPopupActivity(true);
        }
        catch (Exception e){
            VisitorLogger.log(ERROR,tag,"Error4 = "+e, 1);
        }

    }

    /** Launching NVPushPermissionActivity class **/
    public final void launchPopupActivity( boolean showNativePrompt){
        try {

            Bundle args = new Bundle();

            // The custom design travels as a Parcelable only for the custom popup; the
            // native-prompt launch carries just the boolean flag.
            if (!showNativePrompt) {
                args.putParcelable("nv_custom_push_permission_popup_data", popupDesign);
            }

            args.putBoolean("nv_push_permission_native_prompt", showNativePrompt);

            Intent intent = new Intent(context, NVPushPermissionActivity.class);

            intent.putExtras(args);

            context.startActivity(intent);
        }

        catch (Exception e){
            // Launch failures are both logged and reported to the listener as status error.
            VisitorLogger.log(ERROR,tag,"Error2 = "+e, 1);
            notifyStatus("error", "Something went wrong while launching popup with error :: "+e);
        }
    }
}
