package app.notifications;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import app.log.VisitorLogger;

import com.welmetix.welmetix.center.NVCenterStyleConfig;
import com.welmetix.welmetix.center.NotificationsListDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CenterTabManager {

    public final String logTag = "NV-TC";
    public Bundle extras;
    public ArrayList othersFilterList;
    public ArrayList firstFilterList = null, secondFilterList = null, thirdFilterList = null;
    public NVCenterStyleConfig styleConfig;
    public ArrayList tabOneList = null, tabTwoList = null, tabThreeList = null;

    /**
     * With no intent, extras stays null, and getTabConfigSummary then reports no data.
     */
    public CenterTabManager(Activity activity) {
        if(activity.getIntent() != null)
            extras = activity.getIntent().getExtras();
    }

    public CenterTabManager(Intent intent) {
        if(intent != null)
            extras = intent.getExtras();
    }

    //method to add notification in required list
    public final void addToTab(String tabType, NotificationsListDetails data) {
        try{
            int result = -1;
            // An unknown tabType leaves result at -1, so nothing is added. A null tabType throws,
            // and the error is logged, not raised.
            if(tabType.equals("first"))
                result = 0;
            else if (tabType.equals("second"))
                result = 1;
            else if (tabType.equals("third"))
                result = 2;
            else if (tabType.equals("others"))
                result = 3;
            switch (result) {
                case 0:
                    if(firstFilterList == null)
                        firstFilterList = new ArrayList();
                    firstFilterList.add(data);
                    break;
                case 1:
                    if(secondFilterList == null)
                        secondFilterList = new ArrayList();
                    secondFilterList.add(data);
                    break;
                case 2:
                    if(thirdFilterList == null)
                        thirdFilterList = new ArrayList();
                    thirdFilterList.add(data);
                    break;
                case 3:
                    //If a same notification is already added into the list then skip next step.
                    if(othersFilterList == null)
                        othersFilterList = new ArrayList<NotificationsListDetails>();

                    // Only the others list skips duplicates. A notification whose notificationId equals one
                    // already added is dropped, and the return leaves the whole method. The first,
                    // second and third lists take every call, so a notification matched more than
                    // once appears more than once.
                    if(othersFilterList.size() > 0)
                        for(int i=0;i<othersFilterList.size();i++)
                            if(((NotificationsListDetails)othersFilterList.get(i)).notificationId.equals(data.notificationId))
                                return;

                    othersFilterList.add(data);
                    break;
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
    }

    //method to check if input names and ids are valid or not
    public boolean isValidInput(String tabType, String tabId, ArrayList payloadList) {
        // An empty payloadList still counts as valid. Only null is rejected.
        return tabType != null && !tabType.isEmpty() &&
                tabId != null && !tabId.isEmpty() &&
                payloadList != null;
    }

    //method to sort and assign input payload list to required empty filter lists.
    public void assignFilterLists(ArrayList payloadList) {
        //this if will run in 1st tab configured w.r.t. app.
        if(styleConfig.d != null &&!styleConfig.d.isEmpty() && styleConfig.d.equals("all") && styleConfig.e != null && !styleConfig.e.isEmpty()) {
            // The list is assigned by reference, not copied, so this tab shares the caller's list.
            // Call this after sortNotificationsIntoTabs. othersFilterList is only created there,
            // and an others tab assigned before it would stay null.
            firstFilterList = payloadList;
        } else if(styleConfig.d != null &&
                !styleConfig.d.isEmpty() && (
                styleConfig.d.equals("other") || styleConfig.d.equals("others")) &&
                styleConfig.e != null && !styleConfig.e.isEmpty()) {
            //this if will run if others is set as the style of 1st tab w.r.t. app.
            firstFilterList = othersFilterList;
        }
        //this if will run in 2nd tab configured w.r.t. app.
        if(styleConfig.f != null && !styleConfig.f.isEmpty() && styleConfig.f.equals("all") && styleConfig.g != null && !styleConfig.g.isEmpty()) {
            secondFilterList = payloadList;
        } else if(styleConfig.f != null &&
                !styleConfig.f.isEmpty()
                && (styleConfig.f.equals("other") || styleConfig.f.equals("others")) &&
                styleConfig.g != null && !styleConfig.g.isEmpty()) {
            //this if will run if others is set as the style of 2nd tab w.r.t. app.
            secondFilterList = othersFilterList;
        }
        //this if will run in 3rd tab configured w.r.t. app.
        if(styleConfig.h != null && !styleConfig.h.isEmpty() && styleConfig.h.equals("all") && styleConfig.i != null && !styleConfig.i.isEmpty()) {
            thirdFilterList = payloadList;
        } else if(styleConfig.h != null &&
                !styleConfig.h.isEmpty() &&
                (styleConfig.h.equals("other") || styleConfig.h.equals("others")) &&
                styleConfig.i != null && !styleConfig.i.isEmpty()) {
            //this if will run if others is set as the style of 3rd tab w.r.t. app.
            thirdFilterList = othersFilterList;
        }
    }
    //this method will return the total count of configured tabs and whether any tab data was found.
    public JSONObject getTabConfigSummary() {
        boolean isDataFound = false;
        JSONObject totalDetails = new JSONObject();
        int totalCount = 0;
        try{
            //Here I have segregated and creating required data set for rendering.
            if(extras != null && extras.containsKey("nv_center_tab_configs")) {
                // styleConfig is set only here. Every other method that reads it needs this called
                // first with the config key present.
                styleConfig = extras.getParcelable("nv_center_tab_configs");
                if(styleConfig != null) {
                    // A tab counts only when both of its fields are non-empty. For example, if d
                    // and e are set, f is empty and h and i are set, totalTabCount is 2.
                    if (!((styleConfig.d != null && !styleConfig.d.isEmpty() && styleConfig.e != null && !styleConfig.e.isEmpty()) ||
                            (styleConfig.f != null && !styleConfig.f.isEmpty() && styleConfig.g != null && !styleConfig.g.isEmpty()) ||
                            (styleConfig.h != null && !styleConfig.h.isEmpty() && styleConfig.i != null && !styleConfig.i.isEmpty()))) {
                        // no tab has both a type and a name
                    } else {
                        isDataFound = true;
                        if(styleConfig.d != null && !styleConfig.d.isEmpty() && styleConfig.e != null && !styleConfig.e.isEmpty())
                            totalCount += 1;

                        if(styleConfig.f != null && !styleConfig.f.isEmpty() && styleConfig.g != null && !styleConfig.g.isEmpty())
                            totalCount += 1;

                        if(styleConfig.h != null && !styleConfig.h.isEmpty() && styleConfig.i != null && !styleConfig.i.isEmpty())
                            totalCount += 1;
                    }
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            // The exception only clears isDataFound. totalCount keeps whatever it had reached.
            isDataFound = false;
        }
        // JSONObject.put declares JSONException, hence the separate try. If it fails, the caller
        // gets an object without these keys.
        try {
            totalDetails.put("isDataFound", isDataFound);
            totalDetails.put("totalTabCount", totalCount);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }

        return totalDetails;
    }

    //method to sort and assign input payload list to required tabs.
    public boolean sortNotificationsIntoTabs(ArrayList payloadList) {
        try {
            //Here is I have following details:
            //- List of all notifications.
            //- Data regarding categories.
            //Now here is logic for assigning each notification in the respective tabs.
            for (int i = 0; i < payloadList.size(); i++) {
                // Every entry must be a NotificationsListDetails. Any other type throws, the loop
                // stops, and the lists keep what was already added.
                JSONArray tempActionCategories =
                        ((NotificationsListDetails) payloadList.get(i)).campaignLabels;
                String name;
                //this if is for the categories streamline
                if (tempActionCategories != null && tempActionCategories.length() > 0) {
                    // Each category is checked on its own, so a notification with several
                    // categories can land in several tabs. Within one category the first tab wins,
                    // then the second, then the third.
                    for (int j = 0; j < tempActionCategories.length(); j++) {
                        name = tempActionCategories.getString(j);
                        if (name != null && !name.isEmpty()) {
                            if (styleConfig.d != null && !styleConfig.d.isEmpty() && name.equals(styleConfig.d) && !styleConfig.d.equals("all")) {
                                addToTab("first", ((NotificationsListDetails) payloadList.get(i)));
                            } else if (styleConfig.f != null && !styleConfig.f.isEmpty() && name.equals(styleConfig.f) && !styleConfig.f.equals("all")) {
                                addToTab("second", ((NotificationsListDetails) payloadList.get(i)));
                            } else if (styleConfig.h != null && !styleConfig.h.isEmpty() && name.equals(styleConfig.h) && !styleConfig.h.equals("all")) {
                                addToTab("third", ((NotificationsListDetails) payloadList.get(i)));
                            } else if (isOthersEnabled()) {
                                addToTab("others", ((NotificationsListDetails) payloadList.get(i)));
                            }
                        } else if(isOthersEnabled()) {
                            //this else is for the notification which has empty categories with it but others has to been made present in the 3tab interface. so as a fallback such notifications will be mapped to others category.
                            addToTab("others", ((NotificationsListDetails) payloadList.get(i)));
                        }
                    }
                } else {
                    if(isOthersEnabled()) {
                        //this else is for the notification which has no categories with it but others has to been made present in the 3tab interface. so as a fallback such notifications will be mapped to others category.
                        addToTab("others", ((NotificationsListDetails) payloadList.get(i)));
                    }
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
            // false means sorting stopped part way. The filter lists may hold only some of the
            // notifications.
            return false;
        }
        return true;
    }
    //method to fetch value of first tabs type
    public String getFirstTabType() {
        return styleConfig.d;
    }
    //method to fetch value of first tabs name
    public String getFirstTabName() {
        return styleConfig.e;
    }
    //method to fetch value of second tab type
    public String getSecondTabType() {
        return styleConfig.f;
    }
    //method to fetch value of second tabs name
    public String getSecondTabName() {
        return styleConfig.g;
    }
    //method to fetch value of third tab type
    public String getThirdTabType() {
        return styleConfig.h;
    }
    //method to fetch value of third tabs name
    public String getThirdTabName() {
        return styleConfig.i;
    }

    //method to preform requisite tasks with assigned category list and update respective assigned categories with required data.
    public ArrayList buildTabsPayload() {
        //Updating filtered requisite categories w.r.t. priority.
        Bundle payloadBundle = new Bundle();
        ArrayList returnNotificationsTabs = new ArrayList();
        try {
            // Tabs are filled from the first non-null filter list onwards, so an unset tab leaves
            // no gap. For example, with only the second and third lists present, "tabOne" holds
            // the second list, "tabTwo" the third, and "tabThree" is never put.
            if (firstFilterList != null) {
                tabOneList = firstFilterList;
                payloadBundle.putSerializable("tabOne", tabOneList);
                if (secondFilterList != null) {
                    tabTwoList = secondFilterList;
                    payloadBundle.putSerializable("tabTwo", tabTwoList);
                } else if (thirdFilterList != null) {
                    tabTwoList = thirdFilterList;
                    payloadBundle.putSerializable("tabTwo", tabTwoList);
                }
                if (secondFilterList != null && thirdFilterList != null) {
                    tabThreeList = thirdFilterList;
                    payloadBundle.putSerializable("tabThree", tabThreeList);
                }
            } else if (secondFilterList != null) {
                payloadBundle.putSerializable("tabOne", secondFilterList);
                tabOneList = secondFilterList;

                if (thirdFilterList != null) {
                    tabTwoList = thirdFilterList;
                    payloadBundle.putSerializable("tabTwo", tabTwoList);
                }
            } else if (thirdFilterList != null) {
                tabOneList = thirdFilterList;
                payloadBundle.putSerializable("tabOne", tabOneList);
            }

            // The returned list always has seven entries in this order: the bundle, the first,
            // second and third filter lists, then tabOneList, tabTwoList and tabThreeList. Any of
            // the last six may be null, and callers read them by position.
            returnNotificationsTabs.add(payloadBundle);
            returnNotificationsTabs.add(firstFilterList);
            returnNotificationsTabs.add(secondFilterList);
            returnNotificationsTabs.add(thirdFilterList);
            returnNotificationsTabs.add(tabOneList);
            returnNotificationsTabs.add(tabTwoList);
            returnNotificationsTabs.add(tabThreeList);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
        }
        return returnNotificationsTabs;
    }
    //method to return the configured first colour, or blue by default.
    public int getFirstTabColor() {
        // The text "null" is treated the same as an unset value and falls back to the default.
        if (styleConfig.a != null && !styleConfig.a.isEmpty() && !styleConfig.a.equals("null"))
            return Color.parseColor(styleConfig.a);
        else
            return Color.parseColor("#0000ff");
    }
    //method to return the configured second colour, or blue by default.
    public int getSecondTabColor() {
        if (styleConfig.c != null && !styleConfig.c.isEmpty() && !styleConfig.c.equals("null"))
            return Color.parseColor(styleConfig.c);
        else
            return Color.parseColor("#0000ff");
    }
    //method to return the configured third colour, or #779ecb by default.
    public int getThirdTabColor() {
        if (styleConfig.b != null && !styleConfig.b.isEmpty() && !styleConfig.b.equals("null"))
            return Color.parseColor(styleConfig.b);
        else
            return Color.parseColor("#779ecb");
    }
    //method to check if any tab is set to others.
    public final boolean isOthersEnabled() {
        try {
            // Both "other" and "others" count. If any error occurs, this returns false, so no
            // notification goes to others.
            if (styleConfig.d != null && !styleConfig.d.isEmpty() && (styleConfig.d.equals("other") || styleConfig.d.equals("others")))
                return true;
            else if (styleConfig.f != null && !styleConfig.f.isEmpty() && (styleConfig.f.equals("other") || styleConfig.f.equals("others")))
                return true;
            else return styleConfig.h != null && !styleConfig.h.isEmpty() && (styleConfig.h.equals("other") || styleConfig.h.equals("others"));
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
        }
        return false;
    }
}
