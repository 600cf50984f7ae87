package app.ara;

/**
 * Started by FeatureGateInitializer when the GPSARATriggers feature is on. facebook-core 17.0.0 has no
 * counterpart, so starting it only marks the feature on.
 */
public final class BlocklistManager {
    public static volatile boolean enabled;

    public static void enable() {
        enabled = true;
    }
}
