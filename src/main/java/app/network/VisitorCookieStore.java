/*
 * Keeps six visitor cookies (session, uid, utm, hit, hit uid, push click) as JSON entries in
 * PlainPrefs. saveResponse writes them from a server response: plainly through saveCookie, or, for
 * the two hit cookies, through saveMergedCookie, which joins the new id with the stored list.
 * expireStaleData deletes each entry whose own stored lifetime is shorter than the gap since the
 * background timestamps, then clears those timestamps. buildCookieHeader reads the surviving
 * entries back through one getter per cookie. Each expiry getter reads the entry it guards, so
 * once an entry is removed its limit falls back to the default.
 */
package app.network;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.NvUtils;
import app.log.VisitorLogger;
import app.prefs.PlainPrefs;

/**
 * Stores the visitor cookies from server responses in PlainPrefs, one entry per cookie. It expires
 * them by time spent in background and rebuilds them into a Cookie header. Each entry is the JSON
 * text {"id": value, "expiry_time": minutes as text}.
 */
public class VisitorCookieStore
{
    public final String logTag = "NV-CM";

    /**
     * Holds the six cookie entries, the two background timestamps and the values reset on a new
     * session.
     */
    public PlainPrefs prefsStore;
    /**
     * Used here only for dropLastSegment in saveMergedCookie.
     */
    public NvUtils stringUtils;
    /**
     * Decodes the stored hit id list and encodes the merged one in saveMergedCookie.
     */
    public Base64Codec codec;

    /**
     * Each instance makes its own PlainPrefs, NvUtils and Base64Codec. The synchronized saveCookie
     * locks only this instance.
     */
    public VisitorCookieStore(Context context)
    {
        this.prefsStore = new PlainPrefs(context);
        this.stringUtils = new NvUtils(context);
        this.codec = new Base64Codec();
    }

    /**
     * Reads the optional "expires" and "cookies" objects, both keyed by cookie name. A cookie is
     * written only when both its value and its expiry are present and non-empty. Otherwise its
     * stored entry is left as it was. A parse or type error is logged and stops the rest of the
     * call, but cookies already written by this call stay written.
     */
    public void saveResponse(String jsonString)
    {
        try
        {
            // Null or malformed text throws here. The outer catch logs it, and nothing is stored.
            JSONObject jsonObj = new JSONObject(jsonString);

            // An empty object "{}" only logs a warning.
            if(jsonObj.length() > 0)
            {
                // Each cookie name has one value and one expiry. A null means the response did not
                // carry that name.
                String nv_sess_expiry = null, nv_uid_expiry = null, nv_utm_expiry = null, nv_hit_expiry = null, nv_hit_uid_expiry = null, nv_push_click_expiry = null;
                String nv_sess_value = null, nv_uid_value = null, nv_utm_value = null, nv_hit_value = null, nv_hit_uid_value = null, nv_push_click_value = null;

                // If "expires" is missing or empty, every *_expiry stays null, so no cookie from this
                // response is saved.
                if(jsonObj.has("expires"))
                {
                    // If "expires" is not an object, getJSONObject throws before any cookie is
                    // written, and the outer catch ends the call.
                    JSONObject cookieExpiry = jsonObj.getJSONObject("expires");
                    if (cookieExpiry.length() > 0)
                    {
                        // getString turns a numeric expiry such as 20 into "20". A JSON null
                        // becomes the text "null", which the expiry getters later ignore in favour
                        // of their defaults.
                        if (cookieExpiry.has("_nv_sess")) {nv_sess_expiry = cookieExpiry.getString("_nv_sess");}
                        if (cookieExpiry.has("_nv_uid")) {nv_uid_expiry = cookieExpiry.getString("_nv_uid");}
                        if (cookieExpiry.has("_nv_utm")) {nv_utm_expiry = cookieExpiry.getString("_nv_utm");}
                        if (cookieExpiry.has("_nv_hit")) {nv_hit_expiry = cookieExpiry.getString("_nv_hit");}
                        if (cookieExpiry.has("_nv_hit_uid")) {nv_hit_uid_expiry = cookieExpiry.getString("_nv_hit_uid");}
                        // The response names this cookie _nv_pu_clid, but it is stored under
                        // nv_push_click_data.
                        if (cookieExpiry.has("_nv_pu_clid")) {nv_push_click_expiry = cookieExpiry.getString("_nv_pu_clid");}
                    }
                    else
                    {
                        VisitorLogger.log(VisitorLogger.LogLevel.WARN, logTag,"No Expiry data available in Settings.",0);
                    }
                }

                if(jsonObj.has("cookies"))
                {
                    // The same holds for a "cookies" value that is not an object.
                    JSONObject settingsCookies = jsonObj.getJSONObject("cookies");
                    if(settingsCookies.length() > 0)
                    {
                        // As with the expiries, getString turns a non-string value into its text,
                        // e.g. 5 into "5".
                        if (settingsCookies.has("_nv_sess")) {nv_sess_value = settingsCookies.getString("_nv_sess");}
                        if (settingsCookies.has("_nv_uid")) {nv_uid_value = settingsCookies.getString("_nv_uid");}
                        if (settingsCookies.has("_nv_utm")) {nv_utm_value = settingsCookies.getString("_nv_utm");}
                        if (settingsCookies.has("_nv_hit")) {nv_hit_value = settingsCookies.getString("_nv_hit");}
                        if (settingsCookies.has("_nv_hit_uid")) {nv_hit_uid_value = settingsCookies.getString("_nv_hit_uid");}
                        if (settingsCookies.has("_nv_pu_clid")) {nv_push_click_value = settingsCookies.getString("_nv_pu_clid");}
                    }
                    else
                    {
                        VisitorLogger.log(VisitorLogger.LogLevel.WARN, logTag,"No Expiry data available in Settings.",0);
                    }
                }

                // Example: cookies {"_nv_sess":"abc"} with expires {"_nv_sess":20} store
                // {"id":"abc","expiry_time":"20"} under nv_session_data.
                if(nv_sess_value != null && !nv_sess_value.isEmpty() && nv_sess_expiry != null && !nv_sess_expiry.isEmpty())
                {
                    // Session, uid, utm and push click entries are replaced whole, so the new
                    // expiry applies from the next expireStaleData.
                    saveCookie(nv_sess_value, nv_sess_expiry, "nv_session_data");
                }
                if(nv_uid_value != null && !nv_uid_value.isEmpty() && nv_uid_expiry != null && !nv_uid_expiry.isEmpty())
                {
                    // The uid lifetime is later parsed as a double, so an expiry such as "0.5"
                    // takes effect for this cookie, while the session getter would fall back to
                    // its default.
                    saveCookie(nv_uid_value, nv_uid_expiry, "nv_uid_data");
                }
                if(nv_utm_value != null && !nv_utm_value.isEmpty() && nv_utm_expiry != null && !nv_utm_expiry.isEmpty())
                {
                    saveCookie(nv_utm_value, nv_utm_expiry, "nv_utm_data");
                }
                // The two hit cookies are merged with the stored list of ids rather than
                // overwritten; see saveMergedCookie.
                if(nv_hit_value != null && !nv_hit_value.isEmpty() && nv_hit_expiry != null && !nv_hit_expiry.isEmpty())
                {
                    saveMergedCookie(nv_hit_value, nv_hit_expiry, "nv_hit_data");
                }
                if(nv_hit_uid_value != null && !nv_hit_uid_value.isEmpty() && nv_hit_uid_expiry != null && !nv_hit_uid_expiry.isEmpty())
                {
                    saveMergedCookie(nv_hit_uid_value, nv_hit_uid_expiry, "nv_hit_uid_data");
                }
                if(nv_push_click_value != null && !nv_push_click_value.isEmpty() && nv_push_click_expiry != null && !nv_push_click_expiry.isEmpty())
                {
                    saveCookie(nv_push_click_value, nv_push_click_expiry, "nv_push_click_data");
                }

                // uuid and newSess each have their own try block, so a bad type in one does not
                // skip the other.
                if(jsonObj.has("uuid"))
                {
                    try
                    {
                        // A numeric uuid arrives as text, and a JSON null as the text "null".
                        // Either is passed to DeviceUtils.setUuid unchanged.
                        String responseUUID = jsonObj.getString("uuid");
                        DeviceUtils.setUuid(responseUUID);
                    }
                    catch (Exception ex) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + ex, 0);
                    }
                }
                else
                {
                    // A missing uuid is only logged. The cookies written above stay.
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag,"Response doesn't have uuid key.", 2);
                }

                // This runs after the cookies above are stored. So when newSess is true, the
                // nv_hit_data written from this same response is removed too. The popup counter
                // restarts at 0 for the new session.
                if(jsonObj.has("newSess"))
                {
                    try
                    {
                        // A value that is not a boolean throws and is logged by the inner catch. A
                        // value of false changes nothing.
                        boolean getNewSession = jsonObj.getBoolean("newSess");
                        if (getNewSession)
                        {
                            // With nv_hit_data gone, getHitExpiryMinutes also returns its default
                            // until a new hit entry is stored.
                            this.prefsStore.removeKey("nv_hit_data");
                            this.prefsStore.putBoolean("hitNotificationsApi", true);
                            this.prefsStore.putInt("nv_pushPermPopupCountInSession", 0);
                        }
                    }
                    catch (Exception ex) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + ex, 0);
                    }
                }
                else
                {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag,"Response doesn't have newSess key.", 2);
                }
            }
            else
            {
                VisitorLogger.log(VisitorLogger.LogLevel.WARN, logTag,"No data found for Sessions & UTMs & UID.", 0);
            }
        }
        catch (Exception ex) {
            // Error3 covers bad top-level text and an "expires" or "cookies" value that is not an
            // object.
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + ex, 0);
        }
    }

    /**
     * Replaces the whole entry under shardKey and keeps the expiry as received, as text. Calls on
     * the same instance run one at a time.
     */
    public final synchronized void saveCookie(String cookieValue, String cookieExpires, String shardKey)
    {
        try
        {
            // Only these two fields are written, so anything else in the earlier entry is dropped.
            JSONObject cookieData = new JSONObject();
            cookieData.put("id", cookieValue);
            cookieData.put("expiry_time", cookieExpires);
            // The expiry getters parse this text back. "20" works for both the long and the double
            // getters, but "0.5" works only for the double ones.
            this.prefsStore.putString(shardKey, cookieData.toString());
        }
        catch (Exception ex) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + ex, 0);
        }
    }

    /**
     * Puts the id carried in cookieValue in front of the ids already stored under shardKey and
     * drops the stored copy of that id. Falls back to a plain saveCookie when the stored entry is
     * missing or empty, or has no non-empty "id". Any exception, including a malformed Base64
     * part, is logged and nothing is written.
     */
    public final void saveMergedCookie(String cookieValue, String cookieExpires, String shardKey)
    {
        try
        {
            boolean mergeFailed = false;
            ArrayList<String> mergedIds = null;
            if (this.prefsStore.getPrefs().contains(shardKey))
            {
                // getString throws if the key holds a non-string value. The catch then logs Error5
                // and nothing is written.
                String liveCookieString = this.prefsStore.getPrefs().getString(shardKey, null);
                if (liveCookieString != null && !liveCookieString.isEmpty()) {
                    // Stored text that is not valid JSON throws here instead of taking the
                    // fallback, so the incoming value is not saved either.
                    JSONObject liveCookieObj = new JSONObject(liveCookieString);
                    if (liveCookieObj.length() > 0) {
                        String liveId = null;
                        if (liveCookieObj.has("id")) {
                            // getString turns a non-string id into text, which is then passed on
                            // to decodeJsonArray.
                            liveId = liveCookieObj.getString("id");
                        }

                        if (liveId != null) {
                            if (!liveId.isEmpty()) {
                                // mergedIds holds quoted ids. The incoming id is added first, so it
                                // always leads the list.
                                mergedIds = new ArrayList<>();
                                // decodeFirstValue gives the first id of the incoming list in
                                // quotes, e.g. "\"n1\"".
                                String incomingId = NvUtils.lastSegment(cookieValue, "\\.");
                                incomingId = codec.decodeFirstValue(incomingId);

                                mergedIds.add(incomingId);
                                // The quoted form is already in mergedIds. The comparison value is cut at
                                // the quote character, because entries from decodeJsonArray are
                                // bare strings.
                                incomingId = NvUtils.lastSegment(incomingId, "\"");

                                // Example: stored ids ["o1", "n1", "o2"] with incoming "\"n1\""
                                // give mergedIds ["\"n1\"", "\"o1\"", "\"o2\""]. The stored n1 is
                                // dropped because it equals the cut incoming id.
                                JSONArray storedIds = codec.decodeJsonArray(liveId);
                                for (int i = 0; i < storedIds.length(); i++) {
                                    String storedId = storedIds.getString(i);
                                    // Only the incoming id is removed from the stored ids. Repeats
                                    // among the stored ids themselves are kept.
                                    if (!storedId.equals(incomingId)) {
                                        // Stored ids are quoted again, so every element has the
                                        // same form when the list is printed.
                                        mergedIds.add("\"" + storedId + "\"");
                                    }
                                }
                            } else {
                                mergeFailed = true;
                            }
                        } else {
                            mergeFailed = true;
                        }
                    } else {
                        mergeFailed = true;
                    }
                } else {
                    mergeFailed = true;
                }
            } else {
                mergeFailed = true;
            }

            // After newSess removes nv_hit_data, the next hit takes this path and starts a fresh
            // list with the incoming value as it is.
            if (mergeFailed) {
                saveCookie(cookieValue, cookieExpires, shardKey);
            } else {
                // The re-encoded list is appended after a dot to the result of dropLastSegment.
                // For example, mergedIds = ["\"n1\"", "\"o1\"", "\"o2\""] gives uevent=["n1", "o1",
                // "o2"], since ArrayList.toString separates with ", ". decodeJsonArray reads this
                // back as a three-element array.
                cookieValue = stringUtils.dropLastSegment(cookieValue).toString();
                // Nothing in this method trims the list. It grows with each new distinct id until
                // expireStaleData or newSess removes the entry.
                String cookieId = "uevent=" + mergedIds;
                String encodeCookieId = codec.encodeBase64(cookieId);
                // The prefix returned by dropLastSegment is kept as received; only the part after
                // the new dot is rebuilt.
                cookieValue = cookieValue + "." + encodeCookieId;
                // The merged entry takes the incoming expiry, which replaces the stored one.
                saveCookie(cookieValue, cookieExpires, shardKey);
            }
        }
        catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
        }
    }

    /**
     * Removes each stored cookie whose lifetime in minutes is shorter than the time since the
     * background timestamp. It then clears both timestamps so the same gap is not counted again.
     */
    public void expireStaleData()
    {
        try
        {
            long appClosedTimeStamp = 0;

            // The primary timestamp wins. The alternate is read only when the primary is missing
            // or 0.
            if (prefsStore.getPrefs().getLong("nv_app_bg_time", 0) != 0) {
                appClosedTimeStamp = prefsStore.getPrefs().getLong("nv_app_bg_time", 0);
            } else {
                // When both keys are absent, the value is 0, which the check below treats as
                // having no timestamp.
                appClosedTimeStamp = prefsStore.getPrefs().getLong("nv_app_bg_time_alternate", 0);
            }

            // The timestamps are compared with wall-clock milliseconds, so they are expected to be
            // System.currentTimeMillis values as well.
            long currentTimeStamp = System.currentTimeMillis();
            // Each check below reads only its own entry and removes only that entry, so the order
            // of the six checks does not change the result.
            long diff = 0;
            // With no timestamp, diff stays 0, so nothing expires unless a stored expiry is
            // negative. A clock set backwards gives a negative diff, which also expires nothing.
            if (appClosedTimeStamp > 0)
            {
                // Example: a background time 45 min 30 s ago gives a diff of 2,730,000 ms, which
                // toMinutes turns into 45.
                diff = (currentTimeStamp - appClosedTimeStamp);
            }

            // The session limit printed here is read before any entry is removed.
            VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "App Started After " + TimeUnit.MILLISECONDS.toMinutes(diff) + " Minute(s). Session Expiry set by developer is " + getSessionExpiryMinutes() + " Minutes.", 2);

            // Each cookie is checked in its own try block, so a failure on one does not stop the
            // others or the timestamp cleanup.
            try
            {
                // toMinutes truncates, and every test is strictly greater than. Each limit is read
                // from the entry it may delete, so a missing entry uses its getter's default.
                if (TimeUnit.MILLISECONDS.toMinutes(diff) > getUtmExpiryMinutes()) //1 week = 10080 Minutes, 6 Months = 262800 Min
                {
                    // Example: with the default UTM limit of 262800, a gap of 262800 minutes keeps
                    // the entry and a gap of 262801 removes it.
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag,  "NV UTMs Expired!",0);
                    prefsStore.removeKey("nv_utm_data");
                }
                else
                {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag,"NV UTMs not expired!",0);
                }
            }
            catch (Exception ex) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error16 = " + ex, 0);
            }

            try
            {
                // getUidExpiryMinutes returns double, so the minute count is widened for the
                // comparison. A fractional stored expiry such as "0.5" takes effect here, while
                // the long getters fall back to their default on it.
                if (TimeUnit.MILLISECONDS.toMinutes(diff) > getUidExpiryMinutes())
                {
                    // Example: an expiry of "0.5" removes the uid entry after a 1-minute gap (1 >
                    // 0.5), but not after 59 seconds, which counts as 0.
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "NV UIDs Expired!",0);
                    prefsStore.removeKey("nv_uid_data");
                }
                else
                {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag,"NV UIDs not expired!",0);
                }
            }
            catch (Exception ex) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error17 = " + ex, 0);
            }

            try
            {
                // Example: a gap of 20 min 59 s counts as 20 minutes. Against the default limit of
                // 20, the session is resumed, not expired.
                if (TimeUnit.MILLISECONDS.toMinutes(diff) > getSessionExpiryMinutes())
                {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag,  "NV Session Expired!",1);

                    // Only the session entry is removed here. The uid, utm and hit entries follow
                    // their own limits.
                    prefsStore.removeKey("nv_session_data");
                }
                else
                {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag,  "NV Session Resumed!",1);
                }
            }
            catch (Exception ex) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error18 = " + ex, 0);
            }

            try
            {
                // The limit is a double, so the minute count is widened as in the uid check. A
                // stored "NaN" makes every comparison false, so that entry is never expired here.
                if (TimeUnit.MILLISECONDS.toMinutes(diff) > getHitExpiryMinutes())
                {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag,  "NV Session Events Expired!",1);
                    // newSess in saveResponse also removes this entry, whatever its limit.
                    prefsStore.removeKey("nv_hit_data");
                }
                else
                {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag,  "NV Session Events Resumed!",0);
                }
            }
            catch (Exception ex) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error19 = " + ex, 0);
            }

            try
            {
                // Same test for nv_hit_uid_data, whose default limit matches the uid one.
                if (TimeUnit.MILLISECONDS.toMinutes(diff) > getHitUidExpiryMinutes())
                {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag,  "NV LifeTime Events Expired!",1);
                    // Nothing in this class removes this entry on newSess, so only its limit can
                    // remove it here.
                    prefsStore.removeKey("nv_hit_uid_data");
                }
                else
                {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag,  "NV LifeTime Events Resumed!",0);
                }
            }
            catch (Exception ex) {VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error20 = " + ex, 0);}

            try
            {
                // The push click limit is a long, compared directly with the truncated minute
                // count.
                if (TimeUnit.MILLISECONDS.toMinutes(diff) > getPushClickExpiryMinutes())  //nv_push_click_data
                {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag,  "NV Push Click Expired!",0);
                    prefsStore.removeKey("nv_push_click_data");
                }
                else
                {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag,  "NV Push Click not expired!",0);
                }
            }
            catch (Exception ex) {VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error24 = " + ex, 0);}

            //Clear values from prefs once doing actions.
            prefsStore.removeKey("nv_app_bg_time");
            // With both keys cleared, a later call without a fresh timestamp sees diff 0 and
            // expires nothing.
            prefsStore.removeKey("nv_app_bg_time_alternate");
        }
        catch (Exception ex) {
            // Reached when reading or clearing the timestamps throws. The timestamps may then
            // remain, and the same gap is counted again on the next call.
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error21 = " + ex, 0);
        }
    }

    /**
     * Builds the Cookie header value in a fixed order: session, uid, utm, hit, hit uid, push
     * click. Entries are joined by ";" with no space, e.g. "_nv_sess=abc;_nv_uid=def". Returns
     * null, not "", when no cookie is stored.
     */
    public String buildCookieHeader()
    {
        ArrayList<String> cookieList = new ArrayList<>();
        String joinedValues = null;

        // Each getter catches its own errors, so one bad entry only leaves its cookie out of the
        // header.
        String sessionCookie = getSessionCookie();
        if(sessionCookie != null && !sessionCookie.isEmpty())
            cookieList.add(sessionCookie);
        String uidCookie = getUidCookie();
        if(uidCookie != null && !uidCookie.isEmpty())
            cookieList.add(uidCookie);
        String utmCookie = getUtmCookie();
        if(utmCookie != null && !utmCookie.isEmpty())
            cookieList.add(utmCookie);
        String hitCookie = getHitCookie();
        if(hitCookie != null && !hitCookie.isEmpty())
            cookieList.add(hitCookie);
        String hitUidCookie = getHitUidCookie();
        if(hitUidCookie != null && !hitUidCookie.isEmpty())
            cookieList.add(hitUidCookie);
        String pushClickCookie = getPushClickCookie();
        if(pushClickCookie != null && !pushClickCookie.isEmpty())
            cookieList.add(pushClickCookie);

        // Example: if only the session and hit cookies are stored, the result is
        // "_nv_sess=abc;_nv_hit=x.y". The order follows the calls above, not the order in which
        // the cookies were saved.
        if (cookieList.size() >0) {
            joinedValues = TextUtils.join(";", cookieList);
        }

        return joinedValues;
    }

    /**
     * Returns "_nv_sess=<id>" from the stored entry. It returns null when the entry is missing or
     * unparsable, or has no non-empty id. The five getters below follow the same rule for their
     * own key and cookie name.
     */
    public final String getSessionCookie()
    {
        String sessionCookie = null;
        try
        {
            // SharedPreferences.getString throws a ClassCastException for a non-string value under
            // this key, and the catch turns that into null.
            if(this.prefsStore.getPrefs().contains("nv_session_data"))
            {
                String sessionCookieString =  this.prefsStore.getPrefs().getString("nv_session_data", null);
                if (sessionCookieString != null)
                {
                    // An empty stored string passes the null check, but the JSONObject constructor
                    // then throws, so the result is also null.
                    JSONObject sessionCookieObj = new JSONObject(sessionCookieString);
                    if(sessionCookieObj.length() > 0)
                    {
                        String nv_sess_id = null;
                        if(sessionCookieObj.has("id"))
                            nv_sess_id = sessionCookieObj.getString("id");
                        if (nv_sess_id != null && !nv_sess_id.isEmpty())
                            sessionCookie = "_nv_sess=" + nv_sess_id;
                    }
                }
            }
        }
        catch (Exception ex) {
            // Error6 covers a malformed or empty stored entry and a non-string preference value.
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + ex, 0);
        }

        return sessionCookie;
    }

    /**
     * Same rule, for nv_uid_data and _nv_uid.
     */
    public final String getUidCookie()
    {
        String uidCookie = null;
        try
        {
            // Example: a stored {"id":"u1","expiry_time":"1051200"} gives "_nv_uid=u1".
            if(this.prefsStore.getPrefs().contains("nv_uid_data"))
            {
                String uidCookieString =  this.prefsStore.getPrefs().getString("nv_uid_data", null);
                if (uidCookieString != null)
                {
                    JSONObject uidCookieObj = new JSONObject(uidCookieString);
                    if(uidCookieObj.length() > 0)
                    {
                        String nv_uid_id = null;
                        if(uidCookieObj.has("id"))
                            nv_uid_id = uidCookieObj.getString("id");
                        if (nv_uid_id != null && !nv_uid_id.isEmpty())
                            uidCookie = "_nv_uid=" + nv_uid_id;
                    }
                }
            }
        }
        catch (Exception ex) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error7 = " + ex, 0);
        }

        return uidCookie;
    }

    public final String getUtmCookie()
    {
        String utmCookie = null;
        try
        {
            // Example: a stored {"id":"","expiry_time":"5"} gives null, so _nv_utm is left out of
            // the header.
            if(this.prefsStore.getPrefs().contains("nv_utm_data"))
            {
                String utmCookieString =  this.prefsStore.getPrefs().getString("nv_utm_data", null);
                if (utmCookieString != null)
                {
                    JSONObject utmCookieObj = new JSONObject(utmCookieString);
                    if(utmCookieObj.length() > 0)
                    {
                        String nv_utm_id = null;
                        if(utmCookieObj.has("id"))
                            nv_utm_id = utmCookieObj.getString("id");
                        if (nv_utm_id != null && !nv_utm_id.isEmpty())
                            utmCookie = "_nv_utm=" + nv_utm_id;
                    }
                }
            }
        }
        catch (Exception ex) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error8 = " + ex, 0);
        }

        return utmCookie;
    }

    /**
     * Same rule, for nv_hit_data. The id here is the merged value written by saveMergedCookie.
     */
    public final String getHitCookie()
    {
        String hitCookie = null;
        try
        {
            if(this.prefsStore.getPrefs().contains("nv_hit_data"))
            {
                String hitCookieString =  this.prefsStore.getPrefs().getString("nv_hit_data", null);
                if (hitCookieString != null)
                {
                    JSONObject hitCookieObj = new JSONObject(hitCookieString);
                    if(hitCookieObj.length() > 0)
                    {
                        String nv_hit_id = null;
                        if(hitCookieObj.has("id"))
                            nv_hit_id = hitCookieObj.getString("id");
                        // The merged value is sent exactly as stored, with its prefix, dot and
                        // encoded list.
                        if (nv_hit_id != null && !nv_hit_id.isEmpty())
                            hitCookie = "_nv_hit=" + nv_hit_id;
                    }
                }
            }
        }
        catch (Exception ex) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error9 = " + ex, 0);
        }

        return hitCookie;
    }

    /**
     * The hit uid value is also a merged list, since saveResponse sends _nv_hit_uid through
     * saveMergedCookie.
     */
    public final String getHitUidCookie()
    {
        String hitUidCookie = null;
        try
        {
            if(this.prefsStore.getPrefs().contains("nv_hit_uid_data"))
            {
                String hitUidCookieString =  this.prefsStore.getPrefs().getString("nv_hit_uid_data", null);
                if (hitUidCookieString != null)
                {
                    JSONObject hitUidCookieObj = new JSONObject(hitUidCookieString);
                    if(hitUidCookieObj.length() > 0)
                    {
                        String nv_hit_uid_id = null;
                        if(hitUidCookieObj.has("id"))
                            nv_hit_uid_id = hitUidCookieObj.getString("id");
                        if (nv_hit_uid_id != null && !nv_hit_uid_id.isEmpty())
                            hitUidCookie = "_nv_hit_uid=" + nv_hit_uid_id;
                    }
                }
            }
        }
        catch (Exception ex) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error10 = " + ex, 0);
        }

        return hitUidCookie;
    }

    /**
     * Same rule as getSessionCookie, for nv_push_click_data. The cookie name _nv_pu_clid differs
     * from the key.
     */
    public final String getPushClickCookie()
    {
        String pushClickCookie = null;
        try
        {
            if(this.prefsStore.getPrefs().contains("nv_push_click_data"))
            {
                String pushClickCookieString =  this.prefsStore.getPrefs().getString("nv_push_click_data", null);
                if (pushClickCookieString != null)
                {
                    JSONObject pushClickCookieObj = new JSONObject(pushClickCookieString);
                    if(pushClickCookieObj.length() > 0)
                    {
                        String nv_pu_clid_id = null;
                        if(pushClickCookieObj.has("id"))
                            nv_pu_clid_id = pushClickCookieObj.getString("id");
                        if (nv_pu_clid_id != null && !nv_pu_clid_id.isEmpty())
                            pushClickCookie = "_nv_pu_clid=" + nv_pu_clid_id;
                    }
                }
            }
        }
        catch (Exception ex) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error22 = " + ex, 0);
        }

        return pushClickCookie;
    }

    /** Methods for Expiring nv cookies*/
    public long getSessionExpiryMinutes()
    {//20
        // Lifetime in minutes of the stored session cookie, taken from its "expiry_time". The
        // default applies when the entry or field is missing or empty, is the text "null", or is
        // not a whole number. Parse errors are logged and swallowed. The value is also printed in
        // the start-up log line of expireStaleData.
        long sessExpiryMinutes = 20;
        try
        {
            // Unlike the cookie getters, this skips the contains check. A missing key gives null,
            // and the default is kept.
            String sessionCookieString =  this.prefsStore.getPrefs().getString("nv_session_data", null);
            if(sessionCookieString != null && !sessionCookieString.isEmpty())
            {
                JSONObject sessionCookieObj = new JSONObject(sessionCookieString);
                if (sessionCookieObj.length() > 0) {
                    String expSessId = null;
                    if (sessionCookieObj.has("expiry_time")) {
                        expSessId = sessionCookieObj.getString("expiry_time");
                    }
                    // Example: an expiry_time of "20" gives 20. "20.5" or "abc" makes parseLong
                    // throw; the catch logs Error11 and 20 is returned.
                    if (expSessId != null && !expSessId.isEmpty() && !expSessId.equals("null")) {
                        sessExpiryMinutes = Long.parseLong(expSessId);
                    }
                }
            }
        }
        catch (Exception ex) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error11 = " + ex, 0);
        }
        // expireStaleData compares the session gap with this value.
        return sessExpiryMinutes;
    }

    public long getUtmExpiryMinutes()
    {//6 Months
        // Same fallback rule as the session getter, for nv_utm_data.
        long utmExpiryMinutes = 262800;
        try
        {
            String utmCookieString =  this.prefsStore.getPrefs().getString("nv_utm_data", null);
            if(utmCookieString != null && !utmCookieString.isEmpty())
            {
                JSONObject utmCookieObj = new JSONObject(utmCookieString);
                if (utmCookieObj.length() > 0) {
                    String expUtmId = null;
                    if (utmCookieObj.has("expiry_time")) {
                        expUtmId = utmCookieObj.getString("expiry_time");
                    }
                    if (expUtmId != null && !expUtmId.isEmpty() && !expUtmId.equals("null")) {
                        // Example: "10080" sets the UTM limit to 10080 minutes, so a gap of 10081
                        // minutes removes the entry.
                        utmExpiryMinutes = Long.parseLong(expUtmId);
                    }
                }
            }
        }
        catch (Exception ex) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error12 = " + ex, 0);
        }
        return utmExpiryMinutes;
    }

    public double getUidExpiryMinutes()
    {//2 Years
        // Parsed as double, so fractional minutes are accepted. Otherwise the same fallback rule
        // applies.
        double uidExpiryMinutes = 1051200;
        try
        {
            String uidCookieString =  this.prefsStore.getPrefs().getString("nv_uid_data", null);
            if(uidCookieString != null && !uidCookieString.isEmpty())
            {
                JSONObject uidCookieObj = new JSONObject(uidCookieString);
                if (uidCookieObj.length() > 0) {
                    String expUidId = null;
                    if (uidCookieObj.has("expiry_time")) {
                        expUidId = uidCookieObj.getString("expiry_time");
                    }
                    if (expUidId != null && !expUidId.isEmpty() && !expUidId.equals("null")) {
                        // parseDouble also accepts forms such as "1e3", which gives 1000.0, and
                        // "NaN". With NaN, the uid check in expireStaleData is never true.
                        uidExpiryMinutes = Double.parseDouble(expUidId);
                    }
                }
            }
        }
        catch (Exception ex) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error13 = " + ex, 0);
        }
        return uidExpiryMinutes;
    }

    public double getHitExpiryMinutes()
    {//6 Months
        // Same double parsing and fallback, for nv_hit_data.
        double hitExpiryMinutes = 262800;
        try
        {
            // nv_hit_data holds the merged entry, so its expiry is the one from the latest
            // saveMergedCookie call.
            String hitCookieString =  this.prefsStore.getPrefs().getString("nv_hit_data", null);
            if(hitCookieString != null && !hitCookieString.isEmpty())
            {
                JSONObject hitCookieObj = new JSONObject(hitCookieString);
                if (hitCookieObj.length() > 0) {
                    String expHitId = null;
                    if (hitCookieObj.has("expiry_time")) {
                        expHitId = hitCookieObj.getString("expiry_time");
                    }
                    if (expHitId != null && !expHitId.isEmpty() && !expHitId.equals("null")) {
                        // Example: "30" becomes 30.0, and a gap of 31 minutes then removes
                        // nv_hit_data.
                        hitExpiryMinutes = Double.parseDouble(expHitId);
                    }
                }
            }
        }
        catch (Exception ex) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error14 = " + ex, 0);
        }
        return hitExpiryMinutes;
    }

    public double getHitUidExpiryMinutes()
    {//2 Years
        // Same double parsing and fallback, for nv_hit_uid_data.
        double hitUidExpiryMinutes = 1051200;
        try
        {
            // The same holds for nv_hit_uid_data, whose expiry is also replaced on each merge.
            String hitUidCookieString =  this.prefsStore.getPrefs().getString("nv_hit_uid_data", null);
            if(hitUidCookieString != null && !hitUidCookieString.isEmpty())
            {
                JSONObject hitUidCookieObj = new JSONObject(hitUidCookieString);
                if (hitUidCookieObj.length() > 0) {
                    String expHitUidId = null;
                    if (hitUidCookieObj.has("expiry_time")) {
                        expHitUidId = hitUidCookieObj.getString("expiry_time");
                    }
                    if (expHitUidId != null && !expHitUidId.isEmpty() && !expHitUidId.equals("null")) {
                        // Example: "1.5" becomes 1.5, so any gap of 2 minutes or more removes
                        // nv_hit_uid_data.
                        hitUidExpiryMinutes = Double.parseDouble(expHitUidId);
                    }
                }
            }
        }
        catch (Exception ex) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error15 = " + ex, 0);
        }
        return hitUidExpiryMinutes;
    }

    public long getPushClickExpiryMinutes()
    {
        //31 Days
        long pushClickExpiryMinutes = 44640;
        // Parsed as long like the session getter, so a fractional value falls back to the default.
        try
        {
            String pushClickCookieString =  this.prefsStore.getPrefs().getString("nv_push_click_data", null);
            if(pushClickCookieString != null && !pushClickCookieString.isEmpty())
            {
                JSONObject pushClickCookieObj = new JSONObject(pushClickCookieString);
                if (pushClickCookieObj.length() > 0) {
                    String expPushClickIdString = null;
                    if (pushClickCookieObj.has("expiry_time")) {
                        expPushClickIdString = pushClickCookieObj.getString("expiry_time");
                    }
                    if (expPushClickIdString != null && !expPushClickIdString.isEmpty() && !expPushClickIdString.equals("null")) {
                        // Example: "60" gives 60, so the push click entry survives a 60-minute gap
                        // and is removed after a 61-minute one.
                        pushClickExpiryMinutes = Long.parseLong(expPushClickIdString);
                    }
                }
            }
        }
        catch (Exception ex) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error23 = " + ex, 0);
        }
        return pushClickExpiryMinutes;
    }
}
