package app.topics;

/**
 * Stand-in for com.facebook.appevents.gps.topics.GpsTopicsManager, which later facebook-core
 * releases start through enableTopicsObservation() and the served facebook-core 17.0.0 lacks.
 * FeatureGateInitializer starts it when the GPSTopicsObservation feature is on; with no such
 * component here, starting it does nothing.
 */
public final class GpsTopicsManager {
    public static void enableTopicsObservation() {
    }
}
