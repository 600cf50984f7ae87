package app.ara;

/**
 * Stand-in for com.facebook.appevents.gps.ara.GpsAraTriggersManager, which later facebook-core
 * releases start through enable() and the served facebook-core 17.0.0 lacks.
 * FeatureGateInitializer starts it when the GPSARATriggers feature is on; with no such component
 * here, starting it does nothing.
 */
public final class GpsAraTriggersManager {
    public static void enable() {
    }
}
