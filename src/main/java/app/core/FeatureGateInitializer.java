package app.core;

import app.crash.CrashGuard;

import app.aam.AamEngine;

import app.cloudbridge.EventCleaner;

import app.deactivation.SessionTracker;

import app.ara.BlocklistManager;

import app.paca.ConfigFetcher;

import app.topics.MacaRuleEngine;

import app.iap.ProtectionRules;

import app.filtering.ActivityTracker;
import app.filtering.AdTracker;
import app.filtering.AnalyticsSetup;
import app.filtering.CrashReporter;
import app.filtering.EventBlocklist;
import app.filtering.EventRules;
import app.filtering.RedactedEventFilter;

import app.privacy.WorkScheduler;

import app.restrictive.RestrictiveDataFilter;

import app.config.FeatureFlags;
import app.config.FeatureToggle;
import app.config.RemoteConfig;

/**
 * Registers one observer per feature toggle once remote config has loaded, and starts the matching
 * component when a toggle reports on.
 */
public final class FeatureGateInitializer {

  /**
   * Singleton handle only; initialize is static and keeps no state on this instance.
   */
  public static final FeatureGateInitializer INSTANCE = new FeatureGateInitializer();

  public static final void initialize() {
    // Checked before anything else, so a class disabled by the crash guard registers no listener
    // at all.
    if (CrashGuard.isDisabled(FeatureGateInitializer.class)) {
      return;
    }
    try {
      // Observers are attached only inside onConfigLoaded, so no feature can start before config
      // arrives.
      FeatureFlags.register(
          new FeatureFlags.Listener() {
            @Override
            public void onConfigLoaded(RemoteConfig config) {
              // Each toggle key is wired to exactly one enable method below; add a key and its
              // method together so the pairs stay in step.
              FeatureToggle.observe(
                  FeatureToggle.Key.AAM,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableAam(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.RestrictiveDataFiltering,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableRestrictiveDataFiltering(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.PrivacyProtection,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enablePrivacyProtection(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.EventDeactivation,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableEventDeactivation(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.BannedParamFiltering,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableBannedParamFiltering(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.IapLogging,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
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
              FeatureToggle.observe(
                  FeatureToggle.Key.ProtectedMode,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableProtectedMode(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.MACARuleMatching,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableMacaRuleMatching(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.BlocklistEvents,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableBlocklistEvents(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.FilterRedactedEvents,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableFilterRedactedEvents(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.FilterSensitiveParams,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
                      enableFilterSensitiveParams(enabled);
                    }
                  });
              FeatureToggle.observe(
                  FeatureToggle.Key.CloudBridge,
                  new FeatureToggle.Observer() {
                    public final void onChange(boolean enabled) {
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

            // A config failure is ignored here: no observers are registered and every feature
            // stays off.
            @Override
            public void onError() {}

            // Every enable method acts only on true; a false value never stops a component that
            // was already started.
            public static final void enableAam(boolean enabled) {
              if (enabled) {
                AamEngine.start();
              }
            }

            public static final void enableRestrictiveDataFiltering(boolean enabled) {
              if (enabled) {
                RestrictiveDataFilter.start();
              }
            }

            public static final void enablePrivacyProtection(boolean enabled) {
              if (enabled) {
                WorkScheduler.schedule();
              }
            }

            public static final void enableEventDeactivation(boolean enabled) {
              if (enabled) {
                SessionTracker.start();
              }
            }

            public static final void enableBannedParamFiltering(boolean enabled) {
              if (enabled) {
                AnalyticsSetup.start();
              }
            }

            public static final void enableIapLogging(boolean enabled) {
              if (enabled) {
                ProtectionRules.apply();
              }
            }

            public static final void enableStdParamEnforcement(boolean enabled) {
              if (enabled) {
                CrashReporter.init();
              }
            }

            public static final void enableProtectedMode(boolean enabled) {
              if (enabled) {
                EventRules.start();
              }
            }

            public static final void enableMacaRuleMatching(boolean enabled) {
              if (enabled) {
                AdTracker.start();
              }
            }

            public static final void enableBlocklistEvents(boolean enabled) {
              if (enabled) {
                EventBlocklist.start();
              }
            }

            public static final void enableFilterRedactedEvents(boolean enabled) {
              if (enabled) {
                RedactedEventFilter.start();
              }
            }

            public static final void enableFilterSensitiveParams(boolean enabled) {
              if (enabled) {
                ActivityTracker.start();
              }
            }

            public static final void enableCloudBridge(boolean enabled) {
              if (enabled) {
                EventCleaner.start();
              }
            }

            public static final void enableGpsaraTriggers(boolean enabled) {
              if (enabled) {
                BlocklistManager.enable();
              }
            }

            public static final void enableGpsPacaProcessing(boolean enabled) {
              if (enabled) {
                ConfigFetcher.fetch();
              }
            }

            public static final void enableGpsTopicsObservation(boolean enabled) {
              if (enabled) {
                MacaRuleEngine.start();
              }
            }
          });
    } catch (Throwable throwable) {
      // Catches Throwable, including errors, so a failure while registering is reported to the
      // crash guard and never reaches the caller.
      CrashGuard.report(throwable, FeatureGateInitializer.class);
    }
  }
}
