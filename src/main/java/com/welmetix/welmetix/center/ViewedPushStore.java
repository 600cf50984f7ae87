/*
 * Records which pushes were viewed and when, and reports which viewed pushes in a given
 * notification list have not yet been seen in the center. Both methods use the PlainPrefs store,
 * where key nv_viewed_push_nid_list holds JSON array text of objects with "nid" and "store_time".
 * markViewed rewrites that array, pruning old entries and moving the given id to the end with a
 * fresh time. filterViewedIds only reads it, together with a JSON array of id strings under
 * nv_viewed_nid_in_center, which neither method writes. Results leave through a callback rather
 * than a return value.
 */
package com.welmetix.welmetix.center;

import app.prefs.PlainPrefs;

import app.device.DateUtils;

import app.log.VisitorLogger;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewedPushStore {
    public final String logTag = "NV-PA";
    public PlainPrefs preferences;

    public ViewedPushStore(Context context){
        preferences = new PlainPrefs(context);
    }

    /**
     * Static, so each filterViewedIds call replaces it and it holds the latest caller's callback
     * across all instances.
     */
    public static ViewedIdsCallback callback;

    public interface ViewedIdsCallback{
        void onResult(ArrayList result);
    }


    // Returns the ids of viewed pushes present in the list that were not yet seen in the center.
    public void filterViewedIds(ArrayList<NotificationsListDetails> notifiData, ViewedIdsCallback callbackOutside){
        callback = callbackOutside;
        // Stays null, and the callback gets null, when the viewed key is missing, empty or holds
        // an empty array; an empty non-null list means entries exist but none matched.
        ArrayList<String> temp = null;
        try{
            if(preferences.getPrefs().contains("nv_viewed_push_nid_list")){
                String vd = preferences.getPrefs().getString("nv_viewed_push_nid_list", null);
                if(vd !=null && !vd.isEmpty()) {
                    JSONArray viewedArray = new JSONArray(vd);
                    if(viewedArray.length()>0){
                        temp = new ArrayList<>();
                        JSONArray nidInList = null;
                        // Turns false on the first match only if the center list has at least one
                        // id; nidInList never changes afterwards, so with a missing or empty
                        // center list every matched id is reported.
                        boolean is28Days = true;
                        if(preferences.getPrefs().contains("nv_viewed_nid_in_center")){
                            String nidList = preferences.getPrefs().getString("nv_viewed_nid_in_center", null);
                            if(nidList !=null && !nidList.isEmpty()) {
                                nidInList = new JSONArray(nidList);
                            }
                        }
                        // Results follow stored order, which is markViewed's append order.
                        // Example: stored A, B, C; notifiData holds B and C; center list ["C"];
                        // result is [B].
                        for(int i=0; i<viewedArray.length(); i++){
                            JSONObject obj = viewedArray.getJSONObject(i);
                            String nid = obj.getString("nid");
                            // Breaks at the first notification with the same id, so duplicates in
                            // notifiData add the id once; a stored entry without "nid" throws and
                            // the call reports null.
                            for(int k = 0; k<notifiData.size(); k++){
                                if(nid.equals(notifiData.get(k).notificationId)){
                                    if(nidInList !=null && nidInList.length()>0){
                                        is28Days = false;
                                    }
                                    if(!is28Days){
                                        boolean tr = false;
                                        for(int j =0; j <nidInList.length(); j++){
                                            String seen = nidInList.getString(j);
                                            if(nid.equals(seen)){
                                                tr = true;
                                                break;
                                            }
                                        }
                                        if(!tr) {
                                            temp.add(nid);
                                        }
                                    }else{
                                        temp.add(nid);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any parse or lookup failure logs and reports null, discarding ids gathered so far.
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = "+e, 1);
            callback.onResult(null);
            return;
        }
        if(temp == null){
            callback.onResult(null);
            return;
        }
        // An exception thrown by the callback itself is caught and logged here rather than
        // reaching the caller.
        try{
            callback.onResult(temp);
        }catch (Exception e){ VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = "+e, 1); }
    }


    // Drops entries older than 28 days, then stores the given id with the current time.
    public synchronized void markViewed(String nid) {
        // synchronized makes concurrent calls on one instance run in turn, so each
        // read-modify-write sees the previous write; filterViewedIds is not synchronized.
        JSONArray changedData = null;
        try {
            if (preferences.getPrefs().contains("nv_viewed_push_nid_list")) {
                String vd = preferences.getPrefs().getString("nv_viewed_push_nid_list", null);
                if(vd !=null && !vd.isEmpty()) {
                    JSONArray viewedArray = new JSONArray(vd);
                    if (viewedArray.length() > 0) {
                        // Walks backwards so remove(i) shifts only entries already checked.
                        for(int i=viewedArray.length()-1; i>=0; i--){
                            String tempDate = viewedArray.getJSONObject(i).getString("store_time");
                            // "Now" is formatted and parsed back through the same
                            // second-resolution pattern, so both dates are compared at the same
                            // precision.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            Date oldDate = dateFormat.parse(tempDate);
                            Date currentDate = dateFormat.parse(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
                            long diff = 0;
                            if (currentDate != null && oldDate != null) {
                                diff = DateUtils.diffMillis(currentDate, oldDate);
                            }
                            // toDays truncates: a difference of 28 days 23 hours counts as 28 and
                            // keeps the entry, while 29 days removes it.
                            long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
                            if (diffDays > 28) {
                                viewedArray.remove(i);
                            }
                        }
                        // Saved before the next step, which reads the array back from preferences;
                        // if any store_time fails to parse, the block stops and nothing is pruned.
                        preferences.putString("nv_viewed_push_nid_list", String.valueOf(viewedArray));
                    }
                }
            }
        }catch (Exception e){ VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = "+e, 1); }
        // Removes the earlier entry for this id, so re-marking moves it to the end with a new time
        // instead of duplicating it; only the first match is removed.
        try{
            if(preferences.getPrefs().contains("nv_viewed_push_nid_list")) {
                String vd = preferences.getPrefs().getString("nv_viewed_push_nid_list", null);
                if(vd !=null && !vd.isEmpty()) {
                    changedData = new JSONArray(vd);
                    if(changedData.length()>0){
                        for(int i=0; i<changedData.length(); i++){
                            String nid2 = changedData.getJSONObject(i).getString("nid");
                            if(nid2.equals(nid)){
                                changedData.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){ VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = "+e, 1); }
        try{
            // If no array was read, a new one holding only this entry is written under the key.
            if(changedData==null){
                changedData = new JSONArray();
            }
            JSONObject object = new JSONObject();
            object.put("nid", nid);
            object.put("store_time", DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
            changedData.put(object);
            preferences.putString("nv_viewed_push_nid_list", String.valueOf(changedData));
        }catch (Exception e){ VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = "+e, 1); }
    }

}
