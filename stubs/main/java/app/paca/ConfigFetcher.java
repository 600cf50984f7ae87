package app.paca;

/**
 * Started by FeatureGateInitializer when the GPSPACAProcessing feature is on. facebook-core 17.0.0 has no
 * counterpart, so starting it only marks the feature on.
 */
public final class ConfigFetcher {
    public static volatile boolean enabled;

    public static void fetch() {
        enabled = true;
    }
}
