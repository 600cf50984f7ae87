/*
 * Holds a screen name copied from NvUtils and the device's build manufacturer and model as shared
 * constants.
 */
package app.device;

import android.os.Build;

public interface DeviceInfo {
        /**
         * Interface fields are implicitly static final, so this keeps the value read when the
         * interface is initialized and later changes to the source field are not reflected.
         */
        String screenName = NvUtils.activityClassName;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
}
