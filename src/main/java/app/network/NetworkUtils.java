/*
 * Answers questions about connectivity from platform services: getActiveNetworkInfo is the shared
 * lookup that the connected, Wi-Fi and type checks build on, each treating a missing service or no
 * active network as disconnected. Other helpers report Bluetooth state, the cellular operator name
 * and whether the active network is metered.
 */
package app.network;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.log.VisitorLogger;

/**
 * Network-level helpers:
 *   • bluetooth state
 *   • active connection info + type (wifi/2g/3g/4g)
 *   • cellular operator name
 *
 * All static — no instantiation.
 */
public abstract class NetworkUtils {

    public static NetworkInfo getActiveNetworkInfo(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the connectivity service is unavailable or no network is active; callers check
        // for it.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkConnected(Context ctx) {
        NetworkInfo info = getActiveNetworkInfo(ctx);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context ctx) {
        NetworkInfo info = getActiveNetworkInfo(ctx);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getNetworkType(Context ctx) {
        String type = "-";
        NetworkInfo info = getActiveNetworkInfo(ctx);
        // No connection, or no info, keeps the default "-", which differs from "?" for a connected
        // but unrecognised type.
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                type = "WIFI";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Subtype codes are grouped into 2G, 3G and 4G; any code not listed, such as 0,
                // gives "?".
                switch (info.getSubtype()) {
                    case 1:  case 2:  case 4:  case 7:  case 11: case 16:
                        type = "2G"; break;
                    case 3:  case 5:  case 6:  case 8:  case 9:
                    case 10: case 12: case 14: case 15: case 17:
                        type = "3G"; break;
                    case 13: case 18: case 19:
                        type = "4G"; break;
                    default:
                        type = "?";
                }
            } else {
                type = "?";
            }
        }
        return type;
    }

    public static String getBluetoothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without Bluetooth have no default adapter.
        if (adapter == null) return "Not supported";
        return adapter.isEnabled() ? "Enabled" : "Disabled";
    }

    public static String getNetworkOperatorName(Context ctx) {
        String operator = "";
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // Stays "" when the telephony service is missing or the lookup throws; the error is
            // logged.
            if (tm != null) operator = tm.getNetworkOperatorName();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-CH", "Error1 = " + e, 0);
        }
        return operator;
    }

    public static abstract class MeteredChecker
    {
        /**
         * Passes straight to ConnectivityManager.isActiveNetworkMetered; the manager must be
         * non-null.
         */
        public static boolean isMetered(final ConnectivityManager connectivityManager) {
            return connectivityManager.isActiveNetworkMetered();
        }
    }

    /**
     * Same result as MeteredChecker.isMetered, offered at the outer class level.
     */
    public static boolean isMetered(ConnectivityManager connectivityManager) {
        return MeteredChecker.isMetered(connectivityManager);
    }
}
