package app.filtering;

/**
 * Stand-in for com.facebook.appevents.integrity.StdParamsEnforcementManager, which later facebook-
 * core releases start through enable() and the served facebook-core 17.0.0 lacks.
 * FeatureGateInitializer starts it when the StdParamEnforcement feature is on; with no such
 * component here, starting it does nothing.
 */
public final class StdParamsEnforcementManager {
    public static void enable() {
    }
}
