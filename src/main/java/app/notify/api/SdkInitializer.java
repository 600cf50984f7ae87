package app.notify.api;

import com.google.firebase.FirebaseApp;

import app.log.VisitorLogger;

/**
 * First step of PushManager.initializeSdk: makes sure the default FirebaseApp exists before any
 * token is requested.
 */
public abstract class SdkInitializer {

    /**
     * Uses the context last given to PushManager.getInstance. initializeApp hands back the existing
     * default app when there is one, and returns null when the app has no Firebase options.
     */
    public static void prepare() {
        try {
            if (FirebaseApp.initializeApp(PushManager.getContext()) == null) {
                VisitorLogger.log(VisitorLogger.LogLevel.WARN, "NV-SI", "Firebase options not found, push token cannot be fetched.", 1);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-SI", "Error1 = " + e, 0);
        }
    }
}
