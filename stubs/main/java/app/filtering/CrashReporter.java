package app.filtering;

/**
 * Started by FeatureGateInitializer when the StdParamEnforcement feature is on. facebook-core 17.0.0 has no
 * counterpart, so starting it only marks the feature on.
 */
public final class CrashReporter {
    public static volatile boolean enabled;

    public static void init() {
        enabled = true;
    }
}
