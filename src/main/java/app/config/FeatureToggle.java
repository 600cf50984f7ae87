/*
 * observe starts an asynchronous gatekeeper load and reports the key's state to the observer only
 * when that load completes. The answer can therefore arrive after observe returns, and it is given
 * once per call.
 */
package app.config;

import com.facebook.FacebookSdk;
import com.facebook.internal.FeatureManager;
import com.facebook.internal.FetchedAppGateKeepersManager;

/**
 * The feature keys that facebook-core 17.0.0's FeatureManager lacks, checked the way it checks its
 * app-events features: once the gatekeepers have loaded, a key is on when AppEvents is on and the
 * gatekeeper "FBSDKFeature" + key is true (off when absent).
 */
public final class FeatureToggle {

    public enum Key {
        BannedParamFiltering, StdParamEnforcement, GPSARATriggers, GPSPACAProcessing, GPSTopicsObservation
    }

    public interface Observer {
        void onChange(boolean enabled);
    }

    public static void observe(final Key key, final Observer observer) {
        FetchedAppGateKeepersManager.loadAppGateKeepersAsync(new FetchedAppGateKeepersManager.Callback() {
            @Override
            public void onCompleted() {
                // A key is off whenever AppEvents is off, whatever its gatekeeper says. The
                // gatekeeper name is "FBSDKFeature" plus the enum name, for example
                // FBSDKFeatureGPSARATriggers, looked up for the current app id.
                observer.onChange(FeatureManager.isEnabled(FeatureManager.Feature.AppEvents)
                        && FetchedAppGateKeepersManager.getGateKeeperForKey("FBSDKFeature" + key.name(),
                                FacebookSdk.getApplicationId(), false));
            }
        });
    }
}
