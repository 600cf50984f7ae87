package app.network2;

import android.net.ConnectivityManager;

public abstract class NetworkUtils {

    public static abstract class MeteredChecker
    {
        /**
         * Reports whether the active network is metered; the manager passed in must be non-null.
         */
        public static boolean isMetered(final ConnectivityManager connectivityManager) {
            return connectivityManager.isActiveNetworkMetered();
        }
    }

    public static boolean isMetered(ConnectivityManager connectivityManager) {
        return MeteredChecker.isMetered(connectivityManager);
    }
}
