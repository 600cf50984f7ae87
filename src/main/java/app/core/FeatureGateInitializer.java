/*
 * Turns on optional app-event features once remote app settings have been fetched. initialize asks
 * FetchedAppSettingsManager for settings asynchronously. On success it registers one
 * FeatureManager check or FeatureToggle observer per feature, and each callback passes its flag to
 * a matching static helper. That helper calls the feature's enable entry point only when the flag
 * is true. A settings error registers nothing, and the whole setup runs under CrashShieldHandler,
 * which skips the work once this class is flagged and takes any throwable instead of letting it
 * reach the caller.
 */
package app.core;

import com.facebook.internal.instrument.crashshield.CrashShieldHandler;

import com.facebook.appevents.aam.MetadataIndexer;

import com.facebook.appevents.cloudbridge.AppEventsCAPIManager;

import com.facebook.appevents.eventdeactivation.EventDeactivationManager;

import app.ara.GpsAraTriggersManager;

import app.paca.PACustomAudienceClient;

import app.topics.GpsTopicsManager;

import com.facebook.appevents.iap.InAppPurchaseManager;

import com.facebook.appevents.integrity.SensitiveParamsManager;
import com.facebook.appevents.integrity.MACARuleMatchingManager;
import app.filtering.BannedParamManager;
import app.filtering.StdParamsEnforcementManager;
import com.facebook.appevents.integrity.BlocklistEventsManager;
import com.facebook.appevents.integrity.ProtectedModeManager;
import com.facebook.appevents.integrity.RedactedEventsManager;

import com.facebook.appevents.ml.ModelManager;

import com.facebook.appevents.restrictivedatafilter.RestrictiveDataManager;

import app.config.FeatureToggle;
import com.facebook.internal.FeatureManager;
import com.facebook.internal.FetchedAppSettings;
import com.facebook.internal.FetchedAppSettingsManager;

/**
 * All behavior is reached through the static initialize method; the class keeps no fields of its
 * own beyond INSTANCE.
 */
public final class FeatureGateInitializer {

  /**
   * INSTANCE holds no state, since every member used here is static.
   */
  public static final FeatureGateInitializer INSTANCE = new FeatureGateInitializer();

  /**
   * Does no enabling itself; all work happens in the settings callback passed below.
   */
  public static final void initialize() {
    // Once CrashShieldHandler has flagged this class, later calls return here and register
    // nothing.
    if (CrashShieldHandler.isObjectCrashing(FeatureGateInitializer.class)) {
      return;
    }
    try {
      // Observers are attached only inside onSuccess, so no feature can start before config
      // arrives.
      FetchedAppSettingsManager.getAppSettingsAsync(
          new FetchedAppSettingsManager.FetchedAppSettingsCallback() {
            // The fetched settings object is not read; its arrival only serves as the signal to
            // register the feature gates.
            @Override
            public void onSuccess(FetchedAppSettings config) {
              // Each checkFeature reports one boolean through onCompleted, and the helper ignores
              // false, so a disabled gate leaves its manager untouched.
              FeatureManager.checkFeature(
                  FeatureManager.Feature.AAM,
                  new FeatureManager.Callback() {
                    public final void onCompleted(boolean enabled) {
                      enableAam(enabled);
                    }
                  });
              FeatureManager.checkFeature(
                  FeatureManager.Feature.RestrictiveDataFiltering,
                  new FeatureManager.Callback() {
                    public final void onCompleted(boolean enabled) {
                      enableRestrictiveDataFiltering(enabled);
                    }
                  });
              FeatureManager.checkFeature(
                  FeatureManager.Feature.PrivacyProtection,
                  new FeatureManager.Callback() {
                    public final void onCompleted(boolean enabled) {
                      enablePrivacyProtection(enabled);
                    }
                  });
              FeatureManager.checkFeature(
                  FeatureManager.Feature.EventDeactivation,
                  new FeatureManager.Callback() {
                    public final void onCompleted(boolean enabled) {
                      enableEventDeactivation(enabled);
                    }
                  });
              // Banned-parameter filtering, standard-parameter enforcement and the three GPS
              // features are gated by FeatureToggle observers instead of FeatureManager checks,
              // and their flag arrives through onChange.
              FeatureToggle.observe(
                  FeatureToggle.Key.BannedParamFiltering,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableBannedParamFiltering(enabled);
                    }
                  });
              FeatureManager.checkFeature(
                  FeatureManager.Feature.IapLogging,
                  new FeatureManager.Callback() {
                    public final void onCompleted(boolean enabled) {
                      enableIapLogging(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.StdParamEnforcement,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableStdParamEnforcement(enabled);
                    }
                  });
              FeatureManager.checkFeature(
                  FeatureManager.Feature.ProtectedMode,
                  new FeatureManager.Callback() {
                    public final void onCompleted(boolean enabled) {
                      enableProtectedMode(enabled);
                    }
                  });
              FeatureManager.checkFeature(
                  FeatureManager.Feature.MACARuleMatching,
                  new FeatureManager.Callback() {
                    public final void onCompleted(boolean enabled) {
                      enableMacaRuleMatching(enabled);
                    }
                  });
              FeatureManager.checkFeature(
                  FeatureManager.Feature.BlocklistEvents,
                  new FeatureManager.Callback() {
                    public final void onCompleted(boolean enabled) {
                      enableBlocklistEvents(enabled);
                    }
                  });
              FeatureManager.checkFeature(
                  FeatureManager.Feature.FilterRedactedEvents,
                  new FeatureManager.Callback() {
                    public final void onCompleted(boolean enabled) {
                      enableFilterRedactedEvents(enabled);
                    }
                  });
              FeatureManager.checkFeature(
                  FeatureManager.Feature.FilterSensitiveParams,
                  new FeatureManager.Callback() {
                    public final void onCompleted(boolean enabled) {
                      enableFilterSensitiveParams(enabled);
                    }
                  });
              FeatureManager.checkFeature(
                  FeatureManager.Feature.CloudBridge,
                  new FeatureManager.Callback() {
                    public final void onCompleted(boolean enabled) {
                      enableCloudBridge(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.GPSARATriggers,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableGpsaraTriggers(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.GPSPACAProcessing,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableGpsPacaProcessing(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.GPSTopicsObservation,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableGpsTopicsObservation(enabled);
                    }
                  });
            }

            // On a settings error no check or observer is registered, so none of the features
            // below is enabled by this method.
            @Override
            public void onError() {}

            // Each helper is one-way: true calls the manager's enable entry point, false does
            // nothing, so none of them turns a feature off.
            public static final void enableAam(boolean enabled) {
              if (enabled) {
                MetadataIndexer.enable();
              }
            }

            public static final void enableRestrictiveDataFiltering(boolean enabled) {
              if (enabled) {
                RestrictiveDataManager.enable();
              }
            }

            // The PrivacyProtection gate enables ModelManager, so that flag controls the model
            // manager here.
            public static final void enablePrivacyProtection(boolean enabled) {
              if (enabled) {
                ModelManager.enable();
              }
            }

            public static final void enableEventDeactivation(boolean enabled) {
              if (enabled) {
                EventDeactivationManager.enable();
              }
            }

            // Driven by a FeatureToggle observer, like the standard-parameter and GPS helpers,
            // rather than by a FeatureManager callback.
            public static final void enableBannedParamFiltering(boolean enabled) {
              if (enabled) {
                BannedParamManager.enable();
              }
            }

            // In-app purchase support is switched on through enableAutoLogging rather than a plain
            // enable call.
            public static final void enableIapLogging(boolean enabled) {
              if (enabled) {
                InAppPurchaseManager.enableAutoLogging();
              }
            }

            public static final void enableStdParamEnforcement(boolean enabled) {
              if (enabled) {
                StdParamsEnforcementManager.enable();
              }
            }

            // Protected mode, MACA rule matching, blocklisted events, redacted events and
            // sensitive params all come from the integrity package and follow the same true-only
            // pattern.
            public static final void enableProtectedMode(boolean enabled) {
              if (enabled) {
                ProtectedModeManager.enable();
              }
            }

            public static final void enableMacaRuleMatching(boolean enabled) {
              if (enabled) {
                MACARuleMatchingManager.enable();
              }
            }

            public static final void enableBlocklistEvents(boolean enabled) {
              if (enabled) {
                BlocklistEventsManager.enable();
              }
            }

            public static final void enableFilterRedactedEvents(boolean enabled) {
              if (enabled) {
                RedactedEventsManager.enable();
              }
            }

            public static final void enableFilterSensitiveParams(boolean enabled) {
              if (enabled) {
                SensitiveParamsManager.enable();
              }
            }

            public static final void enableCloudBridge(boolean enabled) {
              if (enabled) {
                AppEventsCAPIManager.enable();
              }
            }

            // The three GPS helpers are reached only through the FeatureToggle observers
            // registered at the end of onSuccess.
            public static final void enableGpsaraTriggers(boolean enabled) {
              if (enabled) {
                GpsAraTriggersManager.enable();
              }
            }

            public static final void enableGpsPacaProcessing(boolean enabled) {
              if (enabled) {
                PACustomAudienceClient.enable();
              }
            }

            public static final void enableGpsTopicsObservation(boolean enabled) {
              if (enabled) {
                // The topics gate calls enableTopicsObservation rather than a plain enable call.
                GpsTopicsManager.enableTopicsObservation();
              }
            }
          });
    } catch (Throwable throwable) {
      // Any throwable raised while registering is handed to CrashShieldHandler with this class
      // instead of propagating to the caller of initialize.
      CrashShieldHandler.handleThrowable(throwable, FeatureGateInitializer.class);
    }
  }
}
