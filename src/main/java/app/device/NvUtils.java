/*
 * Groups helpers around the SDK's local state: file and preference cleanup, brand-credential
 * checks, string and URL parsing, device details, and saving carousel images to app-private
 * storage. authenticate compares the configured brand ID and key with the ones stored under "bid"
 * and "bid_e". When they differ, it calls resetSdkData, which deletes the SDK's files, removes its
 * preference keys and nulls static fields in other classes, and then starts the SDK again. Many
 * methods catch exceptions, log them and return null, false, 0 or a default instead of throwing.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.welmetix.welmetix.center.NotificationsListActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ads.UtmParser;
import app.autostart.GifPushNotifier;
import app.badge.BadgeManager;
import app.log.VisitorLogger;
import app.network.ConfigReader;
import app.network.NetworkUtils;
import app.notifications.NotificationCenterManager;
import app.notifications.NotificationListHandler;
import app.notify.api.PushManager;
import app.prefs.PlainPrefs;
import app.prefs.SecurePrefs;
import app.push.SettingsTask;
import app.push.rich.NotificationBuilder;

public class NvUtils {
    /**
     * Shared by the instance methods; readJsonArray takes its own context parameter, which shadows
     * this field.
     */
    public Context context;
    /**
     * Last value computed by checkInterval. It is true for a new instance, so a debuggable build
     * that never computed one gets true.
     */
    public  boolean throttleAllowed = true;

    public NvUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns null and logs when the string is not a well-formed URL.
     */
    public URL toUrl(String url) {
        URL enteredURL = null;
        try {
            enteredURL = new URL(url);

        } catch (MalformedURLException e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error11 = "+e,0);
        }
        return enteredURL;
    }


    /**
     * Allows the action once at least nvPeriodicity has passed since appBgValue, in whatever unit
     * currMillis uses. Example: 10000 - 4000 = 6000 >= 5000 gives true, while a period of 7000
     * gives false. On non-debuggable builds, null arguments throw when unboxed.
     */
    public boolean checkInterval(Context context, Long currMillis, Long appBgValue, Long nvPeriodicity) {
            int flags = context.getApplicationInfo().flags;
            // Debuggable builds keep the previous result
            if ((ApplicationInfo.FLAG_DEBUGGABLE & flags) == 0) {
                if ((currMillis - appBgValue) >= nvPeriodicity) {
                    throttleAllowed = true;
                } else {
                    throttleAllowed = false;
                }
            }
        return throttleAllowed;
    }


    /**
     * Writes data to the app-private file fileName, replacing any earlier content. Returns false
     * when the context is null or writing throws.
     */
    public Boolean writeFile( String fileName, String data) {
        try {
            if (context != null) {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
                outputStreamWriter.write(data);
                outputStreamWriter.close();
                VisitorLogger.log(VisitorLogger.LogLevel.INFO,"NV-U","File Written!!!!!!!!!!!!!",0);
                return true;
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error1 = "+e,0);
        }
        return false;
    }

    /**
     * Returns true whenever the configured brand ID is positive and its key is non-empty, after
     * storing both. Otherwise nothing is stored and the result is false, as it also is when an
     * exception is thrown anywhere.
     */
    public boolean authenticate() {
        boolean isAuthenticated = false;
        VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE,"NV-U","<<----Authenticating SDK---->>",1);
        try {
            PlainPrefs prefs = new PlainPrefs(context);
            int NvStoredBid = prefs.getPrefs().getInt("bid", 0);
            String NvStoredBidEncryptKey = prefs.getPrefs().getString("bid_e", null);

            ConfigReader configReader = new ConfigReader(context);

            int NvBrandID = configReader.getBid();
            String NvBrandEncryptKey = configReader.getBidExtra();

            VisitorLogger.log(VisitorLogger.LogLevel.INFO,"NV-U","NV BrandID = "+NvBrandID,1);
            // The key is printed only when it is null or empty; otherwise it is masked as ****.
            VisitorLogger.log(VisitorLogger.LogLevel.INFO,"NV-U","NV BrandEncryptKey = "+(NvBrandEncryptKey == null || NvBrandEncryptKey.isEmpty() ? NvBrandEncryptKey : "****"),0);


            if (NvBrandID > 0 && NvBrandEncryptKey!=null && !NvBrandEncryptKey.isEmpty()) {
                if (NvStoredBid > 0 &&  NvStoredBidEncryptKey!=null && !NvStoredBidEncryptKey.isEmpty()) {
                    // Three cases follow: the same credentials as the last run, changed
                    // credentials, or nothing stored yet, which counts as a first activation.
                    if (NvBrandID == NvStoredBid && NvBrandEncryptKey.equals(NvStoredBidEncryptKey)) {
                        VisitorLogger.log(VisitorLogger.LogLevel.VERBOSE,"NV-U","<<----Authentication matched with the previous build.---->>",0);
                    } else {

                        // Clears everything tied to the old credentials, including "bid" and
                        // "bid_e", before the SDK is started again below.
                        resetSdkData();

                        VisitorLogger.log(VisitorLogger.LogLevel.WARN,"NV-U","<<----ALERT:: Credentials Changed!! NV SDK is reset now.---->>",1);
                        VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.INFO,"NV-U","Going to call register method",1);
                        // The SDK is restarted here, before the new bid and bid_e are written back
                        // further down.
                        FirebaseApp.initializeApp(PushManager.getActivity());
                        PushManager.getInstance(PushManager.getActivity()).markFirstCall();
                        PushManager.getInstance(PushManager.getActivity()).initializeSdk();

                    }
                } else {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO,"NV-U","<<---- NV-SDK activated first time. You can also cross-check BrandID & EncryptionKey you entered in Android Manifest file of your app must be correct. Login to https://analytics.sdk-console.example/brand/admin/integration_javaScriptCode ---->>",1);
                }
                // Runs after any reset above, so the current credentials are what stay stored for
                // the next comparison.
                prefs.putInt("bid", NvBrandID);
                prefs.putString("bid_e", NvBrandEncryptKey);
                isAuthenticated = true;
            } else {
                // The configured credentials are invalid here. Any stored values are left
                // untouched, and only the log message differs between the two branches.
                if (NvStoredBid > 0 &&  NvStoredBidEncryptKey!=null && !NvStoredBidEncryptKey.isEmpty()) {
                    VisitorLogger.log(VisitorLogger.LogLevel.WARN,"NV-U","<<---- Found wrong credentials. Login to https://analytics.sdk-console.example/brand/admin/integration_javaScriptCode to access your correct credentials.---->>",1);

                } else {
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO,"NV-U","<<---- NV-SDK activated first time & found wrong credentials. Kindly check BrandID & EncryptionKey you entered in Android Manifest file of your app must be correct. Login to https://analytics.sdk-console.example/brand/admin/integration_javaScriptCode ---->>",1);
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error20 = "+e,0);
        }
        return isAuthenticated;
    }

    /**
     * Keeps the stored badge count and the launcher badge in step, both at 0.
     */
    public void resetBadgeCount() {
        PlainPrefs prefs = new PlainPrefs(context);
        prefs.putInt("badge_count", 0);
        BadgeManager.setBadgeCount(context, 0);
    }

    public void clearAnalyticsId(PlainPrefs prefs) {
        prefs.putString("nv_anal_id", null);
    }


    public void deleteGeofenceFile() {
        try {
            ConfigReader configReader = new ConfigReader(context);
            // The name is built from the brand ID currently in config; for example, 42 gives
            // nv_geofence_42.txt. Failures are logged, not thrown.
            deleteFile("nv_geofence_"+ configReader.getBid() + ".txt");
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error24 = "+e,0);
        }
    }

    public void deleteNotificationsFile() {
        try {
            ConfigReader configReader = new ConfigReader(context);
            // Uses the same naming as the geofence file, e.g. nv_notifications_42.txt for brand ID
            // 42.
            deleteFile("nv_notifications_" + configReader.getBid() + ".txt");
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error25 = "+e,0);
        }
    }

    public void clearSource() {
        (new PlainPrefs(context)).putString("nv_source", null);
    }

    /**
     * Removes the pending event data from SecurePrefs, not from the PlainPrefs passed in.
     */
    public void resetUserPreferences(PlainPrefs prefs) {
        VisitorLogger.log(VisitorLogger.LogLevel.INFO,"NV-U","Events/Users Preference Reset!!!",2);
        try {
            new SecurePrefs(context).removeKey("nvPendingUserEventData");
        } catch (Exception e) {
            VisitorLogger.logWithData(VisitorLogger.LogLevel.ERROR,"NV-U","Error26 = "+e,0,new JSONObject());
        }
    }

    /**
     * Matches names in the app's files directory by prefix, so "rating_" matches rating_7 but not
     * my_rating_7. A null listing throws from requireNonNull and is logged, and then nothing is
     * deleted.
     */
    public void deleteFilesWithPrefix(String prefix) {
        try {
            File[] files = context.getFilesDir().listFiles();
            for (File file : Objects.requireNonNull(files)) {
                if (file.getName().startsWith(prefix)) {
                    deleteFile(file.getName());
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error23 = "+e,0);
        }
    }

    /**
     * Drops every key starting with "nv_Periodicity4Event_", such as "nv_Periodicity4Event_login",
     * and leaves all other keys.
     */
    public void removePeriodicityKeys(PlainPrefs prefs) {
        try {
            for (Map.Entry<String, ?> entry : prefs.getPrefs().getAll().entrySet()) {
                Object key = entry.getKey();
                // Preference keys are Strings, so the cast holds.
                if (key != null && ((String) key).startsWith("nv_Periodicity4Event_")) {
                    prefs.removeKey((String) key);
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error22 = "+e,0);
        }
    }


    /**
     * Deletes from the app's private files directory. Every file removal in this class goes
     * through this method.
     */
    public void deleteFile(String fileName) {
        try {
            context.deleteFile(fileName);
            VisitorLogger.log(VisitorLogger.LogLevel.INFO,"NV-U",fileName+"_file deleted successfully!!!!!!!!!!!!!",2);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error5 = "+e,0);
        }
    }

    /**
     * With logIt true, logs one "key: value" per line and returns null. With false, returns e.g. "a:
     * 1, b: 2, " with a trailing separator. Null values print as "null".
     */
    public String bundleToString(Bundle bundle, boolean logIt) {
        StringBuilder sb;
        if (logIt) {
            // The leading newline puts the first key on its own line after the "Extras --> "
            // prefix.
            sb = new StringBuilder("\n");
        } else {
            sb = new StringBuilder();
        }
        for (String key : bundle.keySet()) {
            sb.append(key);
            sb.append(": ");
            sb.append(bundle.get(key));
            if (logIt) {
                sb.append("\n");
            } else {
                sb.append(", ");
            }
        }
        if (logIt) {
            VisitorLogger.log(VisitorLogger.LogLevel.INFO,"NV-U","Extras --> "+sb.toString(),2);
            return null;
        } else {
            return sb.toString();
        }
    }


    /**
     * Last segment of the most recently recorded activity name. It starts empty and becomes null
     * after resetSdkData.
     */
    public static String activityClassName = "";

    public static void init(Context context) {
    }



    /**
     * Looks up the activity's declared class name and keeps its last dot-separated part, so
     * app.ui.MainActivity becomes MainActivity. If the lookup fails, the previous value stays.
     */
    public static void recordActivityName(Activity activity) {
        try {
            String activityName = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).name;
            VisitorLogger.log(VisitorLogger.LogLevel.INFO,"NV-U","Activity name:"+activityName,2);
            activityName = lastSegment(activityName, "\\.");
            activityClassName = activityName;

        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error16 = "+e,0);
        }
    }

    /**
     * sep is a regular expression, hence "\\." for a dot. Example: "a.b.c" gives "c". String.split
     * drops trailing empty parts, so "a.b." gives "b", and a null or all-separator string gives
     * "".
     */
    public static String lastSegment(String str, String sep) {
        String lastSegment = "";
        try {
            String[] arr = str.split(sep);
            for (String s : arr) {
                lastSegment = s;
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error17 = "+e,0);
        }
        return lastSegment;
    }

    /**
     * Returns all but the last dot-separated part, e.g. "a.b.c" gives "a.b". A single part such as
     * "abc", or null input, gives null rather than an empty buffer.
     */
    public StringBuffer dropLastSegment(String str) {
        StringBuffer result = null;
        try {
            String seperator = "\\.";
            String[] arr = str.split(seperator);
            for (int i = 0; i < arr.length; i++) {
                if (i < arr.length - 1) {
                    if (result == null) {
                        result = new StringBuffer();
                        result.append(arr[i]);
                    } else {
                        result.append(".");
                        result.append(arr[i]);
                    }
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error19 = "+e,0);
        }
        return result;
    }

    public String packageName() {
        return context.getPackageName();
    }

    public static boolean isHuawei() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return manufacturer.toLowerCase().contains("huawei") || brand.toLowerCase().contains("huawei");
    }

    /**
     * Returns null, not an empty Bundle, when the intent or its extras are missing.
     */
    public Bundle getExtras(Intent intent) {
        Bundle bundle = null;
        try {
            if (intent != null && intent.getExtras() != null) {
                bundle = intent.getExtras();
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error15 = "+e,0);
        }
        return bundle;
    }

    /**
     * Falls back to 1 if the app's own package cannot be found.
     */
    public int getVersionCode() {
        int code = 1;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error12 = "+e,1);
        }
        return code;
    }

    /**
     * When the release string has four or more characters, only the first three are kept before
     * parsing. Examples: "8.1.0" gives 8.1, "4.4.2" gives 4.4, "12.1" becomes "12." which parses
     * to 12.0, and "13" gives 13.0. A non-numeric release leaves the default of 1.
     */
    public double getAndroidVersion() {
        double sdkVersion = 1;
        try {
            String strSDKVersion = Build.VERSION.RELEASE;
            if (strSDKVersion.length() >= 4) {
                strSDKVersion = strSDKVersion.substring(0, 3);
            }
            sdkVersion = Double.parseDouble(strSDKVersion);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error13 = "+e,1);
        }
        return sdkVersion;
    }

    /**
     * Returns the decoded value of the first matching query parameter. It returns null when the
     * parameter is absent, the url is null, or the URI is opaque and cannot carry a query.
     */
    public String getUrlParameter(String url, String paramName) {
        String paramValue = null;
        try {
            Uri uri = Uri.parse(url);
            paramValue = uri.getQueryParameter(paramName);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error14 = "+e,0);
        }
        return paramValue;
    }

    /**
     * The object exists before any put, so if a put throws, the fields added before it are still
     * returned.
     */
    public JSONObject buildDeviceInfo() {

        JSONObject userPayload = null;
        try{
            userPayload = new JSONObject();
            userPayload.put("manufacturer", DeviceInfo.manufacturer);
            userPayload.put("model", DeviceInfo.model);
            userPayload.put("carrier", NetworkUtils.getNetworkOperatorName(context));
            userPayload.put("network_type", NetworkUtils.getNetworkType(context));
            userPayload.put("wifi_enabled", NetworkUtils.isWifiConnected(context));
            userPayload.put("bluetooth_enabled", NetworkUtils.getBluetoothState());
        }catch (Exception e){
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error1 = "+e,0);
        }
        return userPayload;
    }

    /**
     * Compares against installed package names. Results depend on the app's package visibility on
     * Android 11 and later.
     */
    public Boolean isAppInstalled(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            if (info.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads from the private directory that getDir returns for directoryName.
     * BitmapFactory.decodeFile gives null when the file is missing or cannot be decoded.
     */
    public Bitmap loadBitmap(String image, String directoryName) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(directoryName, Context.MODE_PRIVATE);
        File file = new File(directory, image);
        BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Everything runs in one try block, so the first exception stops all remaining steps,
     * including the static resets at the end.
     */
    public void resetSdkData() {
        try {
            deleteFilesWithPrefix("rating_");
            deleteFilesWithPrefix("crousel_file_custom_");
            deleteFilesWithPrefix("crousel_file_icon_");
            deleteFile("nv_push_notifications.txt");
            deleteFile("nv_chatbot_data");
            deleteFile("gif_file.txt");
            deleteGeofenceFile();
            deleteNotificationsFile();
            resetBadgeCount();
            clearSource();
            PlainPrefs prefs = new PlainPrefs(context);
            // bid and bid_e are removed in this list too; authenticate writes them back after this
            // method returns.
            prefs.removeKey("FirstCall");
            prefs.removeKey("ClickIdCheck");
            prefs.removeKey("mode");
            prefs.removeKey("bid");
            prefs.removeKey("bid_e");
            prefs.removeKey("app_launches");
            prefs.removeKey("G_A_ID");
            prefs.removeKey("ANDROID_ID");
            prefs.removeKey("NotificationLists");
            prefs.removeKey("install_nv_anal_id");
            prefs.removeKey("nv_install_source");
            prefs.removeKey("isFirstLaunch");
            prefs.removeKey("click_Signal");
            prefs.removeKey("click_Data");
            prefs.removeKey("GCM_Registration_ID");
            prefs.removeKey("nv_app_bg_time");
            prefs.removeKey("nv_utm_data");
            prefs.removeKey("nv_uid_data");
            prefs.removeKey("nv_session_data");
            prefs.removeKey("nv_hit_data");
            prefs.removeKey("nv_hit_uid_data");
            prefs.removeKey("nv_session_data");
            prefs.removeKey("nv_uid_data");
            prefs.removeKey("nv_utm_data");
            prefs.removeKey("nv_app_bg_time_alternate");
            prefs.removeKey("VER_CODE");
            prefs.removeKey("IsUpdated");
            prefs.removeKey("hitNotificationsApi");
            prefs.removeKey("badge_count");
            prefs.removeKey("nvLastPushRecTime");
            prefs.removeKey("nvLastADShownTime");
            prefs.removeKey("IsStopServerLogs");
            prefs.removeKey("nv_clicked_nid_in_center");
            prefs.removeKey("click_Data");
            prefs.removeKey("click_Signal");
            prefs.removeKey("PushNotificationLists");
            prefs.removeKey("app_launches");
            prefs.removeKey("ViewedIds");
            prefs.removeKey("ClickedIds");
            prefs.removeKey("NeverShowList");
            prefs.removeKey("currentDate");
            prefs.removeKey("NV_ClosedNotificationList");
            prefs.removeKey("userID");
            prefs.removeKey("nv_anal_id");
            prefs.removeKey("nv_GeoTransactionalEventStoredDate");
            prefs.removeKey("nv_blockGeofencePushForHours");
            prefs.removeKey("nv_GeofenceNidAndTime");
            prefs.removeKey("nv_mTimeStamp");
            prefs.removeKey("nv_journeyInfo");
            prefs.removeKey("nv_centerOpenDate");
            prefs.removeKey("nv_ReadPushResetTime");
            prefs.removeKey("nv_viewed_nid_in_center");
            prefs.removeKey("nv_viewed_push_nid_list");
            prefs.removeKey("nv_removed_notifications");
            prefs.removeKey("senderID");
            prefs.removeKey("nvPushActive");
            prefs.removeKey("SendToServer");
            prefs.removeKey("prev_user_id");
            prefs.removeKey("nv_prev_uuid");
            prefs.removeKey("click_id_stored_time");
            // Also removes the entry that InstallReferrer.fetchReferrerData stores.
            prefs.removeKey("nv_install_ref_detail");
            // These two keys are removed from the default shared preferences through a separate
            // editor.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.remove("iconBmp");
            editor.remove("GifData");
            editor.apply();
            // Sweeps the periodicity keys by prefix, since their full names vary per event.
            removePeriodicityKeys(prefs);
            resetUserPreferences(prefs);
            // Clear in-memory SDK state
            PushManager.instance = null;
            // Statics in other classes are set back to unset values. mainHandler gets a fresh
            // main-looper Handler rather than null.
            PushManager.firstInit = true;
            PushManager.pendingPayloads = null;
            PushManager.pendingEvents = null;
            PushManager.currentUserId = null;
            PushManager.analyticsActive = Boolean.FALSE;
            PushManager.permissionListener = null;
            PushManager.inAppCallback = null;
            PushManager.mainHandler = new Handler(Looper.getMainLooper());
            SettingsTask.senderId = null;
            NotificationBuilder.notificationManager = null;
            NotificationCenterManager.notificationList = null;
            NotificationCenterManager.callback = null;
            NotificationsListActivity.callback = null;
            NotificationListHandler.callback = null;
            UtmParser.lastUtmJson = null;
            GifPushNotifier.pendingData = null;
            activityClassName = null;
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error21 = "+e,0);
        }
    }


    /**
     * Tries to open fileName up to maxRetries times, with values below 1 counting as 1, and sleeps
     * one second after each failed attempt. A file that never appears with maxRetries 3 therefore
     * blocks for about three seconds and returns null. Lines are joined without separators before
     * parsing; a null context, a read error or invalid JSON also gives null.
     */
    public JSONArray readJsonArray(Context context, String fileName, int maxRetries) {
        long retryIntervalMillis = 1000;
        InputStream inputStream = null;
        if (maxRetries <= 0) {
            maxRetries = 1;
        }
        try {
            for (int attempt = 0; attempt < maxRetries; attempt++) {
                try {
                    if (context != null) {
                        inputStream = context.openFileInput(fileName);
                    }
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error2 = "+e,2);
                }

                if (inputStream != null) {
                    break;
                } else {
                    try {
                        Thread.sleep(retryIntervalMillis);
                    } catch (InterruptedException e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error3 = "+e,2);
                    }
                }
            }
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder sb = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    sb.append(receiveString);
                }
                inputStream.close();
                return new JSONArray(sb.toString());
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U","Error4 = "+e,0);
        }
        return null;
    }



    /**
     * Non-null bitmaps are saved as image_<imageName>_<n>.png, where n counts only saved images.
     * "k" and "v" come from dataArray at the bitmap's own index. Example: [a, null, b] writes _0
     * with dataArray[0] and _1 with dataArray[2]. The index file fileName is overwritten.
     */
    public Boolean saveCarouselImages(Bitmap[] image, String imageName, JSONArray dataArray, String fileName, Bitmap[] icon, String fileNameIcon, String directoryName, String iconName) {
        String itemKey = null;
        String itemValue = null;

        JSONArray savedImages = new JSONArray();
        ContextWrapper cw = new ContextWrapper(context);
        // getDir creates the directory under the app's private storage if it does not exist yet.
        File directory = cw.getDir(directoryName, Context.MODE_PRIVATE);

        int count = 0;
        int i = 0;
        for (; i < image.length; i++) {
            if (image[i] != null) {
                String saveImage = "image_" + imageName + "_" + count + ".png";

                File file = new File(directory, saveImage);
                try {
                    itemKey = dataArray.getJSONObject(i).getString("k");
                    itemValue = dataArray.getJSONObject(i).getString("v");
                } catch (JSONException e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-U", "Error6 = " + e, 0);
                }
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    image[i].compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();

                    try {
                        JSONObject jso = new JSONObject();
                        jso.put("k", itemKey);
                        jso.put("v", itemValue);
                        jso.put("imageName", saveImage);
                        // count matches the number in the file name, so each entry sits at its
                        // image's position in the index.
                        savedImages.put(count, jso);
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-U", "Error7 = " + e, 0);
                    }
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-U", "Error8 = " + e, 0);
                }
                // Advances even when writing failed, so a failed image leaves its number unused
                // and a null gap in savedImages.
                count = count + 1;
            }
        }

        // The index is written before the icon, and it is written as [] when every bitmap is null.
        writeFile(fileName, savedImages.toString());

        // Only icon[0] is saved, into the fixed CrouselIconFolder directory, and fileNameIcon gets
        // a one-entry array naming that file.
        if (icon != null) {

            File directoryIcon = cw.getDir("CrouselIconFolder", Context.MODE_PRIVATE);

            String saveImage = "crousel_" + imageName + "_icon.png";
            File file = new File(directoryIcon, saveImage);

            try {
                FileOutputStream fos = new FileOutputStream(file);
                icon[0].compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                try {

                    JSONArray savedIcons = new JSONArray();
                    JSONObject jso = new JSONObject();

                    jso.put("icon", saveImage);
                    savedIcons.put(jso);
                    writeFile(fileNameIcon, savedIcons.toString());

                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-U", "Error9 = " + e, 0);
                }

            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-U", "Error`0 = " + e, 0);
            }
        }

        if (i == image.length) {
            return true;
        }
        return false;
    }
}
