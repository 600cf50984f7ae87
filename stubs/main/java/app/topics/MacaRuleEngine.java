package app.topics;

/**
 * Started by FeatureGateInitializer when the GPSTopicsObservation feature is on. facebook-core 17.0.0 has no
 * counterpart, so starting it only marks the feature on.
 */
public final class MacaRuleEngine {
    public static volatile boolean enabled;

    public static void start() {
        enabled = true;
    }
}
