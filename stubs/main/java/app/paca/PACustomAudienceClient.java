package app.paca;

/**
 * Stand-in for com.facebook.appevents.gps.pa.PACustomAudienceClient, which later facebook-core
 * releases start through enable() and the served facebook-core 17.0.0 lacks.
 * FeatureGateInitializer starts it when the GPSPACAProcessing feature is on; with no such
 * component here, starting it does nothing.
 */
public final class PACustomAudienceClient {
    public static void enable() {
    }
}
