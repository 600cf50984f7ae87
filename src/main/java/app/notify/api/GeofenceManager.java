package app.notify.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welmetix.welmetix.center.NVCenterStyleConfig;
import com.welmetix.welmetix.interfaces.OnCenterDataListener;
import com.welmetix.welmetix.interfaces.OnPushRuntimePermission;
import com.welmetix.welmetix.permission.NVPopupDesign;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.autostart.NotificationChannelManager;
import app.callbacks.CountListener;
import app.callbacks.InAppCallback;
import app.callbacks.NotificationCenterCallback;

/**
 * Public API of the SDK. PushManager implements every call; getInstance hands back its shared
 * instance.
 */
public abstract class GeofenceManager {

    public static GeofenceManager getInstance(Context context) {
        return PushManager.getInstance(context);
    }

    /**
     * Registers the geofences again, for example after SettingsTask has written a new geofence file.
     */
    public void refresh() {
        fetchGeofences();
    }

    public abstract void openNotificationCenter(int calType);

    public abstract void openNotificationCenterWithConfig(int calType, NVCenterStyleConfig centerStyleConfig);

    public abstract void hideNotificationViews();

    public abstract void requestPushPermission(NVPopupDesign popupDesign, OnPushRuntimePermission onPushRuntimePermission);

    public abstract void setUserId(String userID, JSONObject params);

    public abstract void initializeSdk();

    public abstract void onPermissionResult(boolean shouldShow);

    public abstract void setTags(Set<NotificationChannelManager.ChannelConfig> channelConfigs);

    public abstract void setAttribute(String groupId, CharSequence groupName);

    public abstract void removeAttribute(String channelId);

    public abstract void removeTag(String groupId);

    public abstract void trackEvent(String eventName, JSONObject attributes, String ltv, String scopeAttr);

    public abstract void fetchGeofences();

    public abstract void markFirstCall();

    public abstract JSONObject getClickPayload();

    public abstract void setInAppListener(InAppCallback callback);

    public abstract Boolean isNvPayload(Intent intent);

    public abstract void checkAutoStart(Context context);

    public abstract void handlePushPayload(Intent intent);

    public abstract void requestPermissionFromUser(OnPushRuntimePermission onPushRuntimePermission);

    public abstract void handleDeepLink(Uri data);

    public abstract void setPushStopped(JSONArray subsInfo, boolean state);

    public abstract void scheduleNotification(String nid, String tag, String time, String title, String message, String url, String icon);

    public abstract void showInApp(JSONObject json, JSONObject customData, String pageName);

    public abstract JSONObject getSubscription();

    public abstract String getUserId();

    public abstract void requestUnreadCount(CountListener callBack);

    public abstract void fetchCenterData(OnCenterDataListener callBack);

    public abstract void fetchUnreadCount(NotificationCenterCallback callBack, NVCenterStyleConfig styleConfig);
}
