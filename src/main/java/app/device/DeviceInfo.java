package app.device;

import android.os.Build;

public interface DeviceInfo {
        /**
         * Interface fields are constants, read once when the interface initializes.
         */
        String tag = NvUtils.activityClassName;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
}
