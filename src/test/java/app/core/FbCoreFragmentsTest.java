/*
 * Starts facebook-core inside Robolectric the way the app does and checks the two helpers built on
 * it. startFacebookSdk sets the domain, a same-thread executor, the app id and a client token
 * before sdkInitialize, and FbGraphFragmentsTest reuses it. One test feeds app settings and
 * gatekeepers in as parsed JSON, runs FeatureGateInitializer.initialize and then reads the
 * blocklist and redaction managers. The other waits for the SDK to store a user id before
 * UserIdStore reads it.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.InternalAppEventsLogger;
import com.facebook.appevents.integrity.BlocklistEventsManager;
import com.facebook.appevents.integrity.RedactedEventsManager;
import com.facebook.internal.FetchedAppGateKeepersManager;
import com.facebook.internal.FetchedAppSettingsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FbCoreFragmentsTest {
    /**
     * The same id is passed to sdkInitialize and as the key of the parsed settings and
     * gatekeepers, so they all refer to one app.
     */
    static final String APP_ID = "480369938658210";

    /**
     * Starts facebook-core as the app would, with its tasks run in place and its Graph requests sent
     * to graph.invalid (a name that never resolves), so nothing reaches Facebook.
     */
    public static void startFacebookSdk() {
        FacebookSdk.setFacebookDomain("invalid");
        // Runs every SDK task on the calling thread, so work started by the SDK is done by the
        // time each call returns.
        FacebookSdk.setExecutor(Runnable::run);
        FacebookSdk.setApplicationId(APP_ID);
        FacebookSdk.setClientToken("client-token");
        // Comes last, so initialization starts with the domain, executor, id and token already in
        // place.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initializeStartsTheFeaturesTheGatekeepersTurnOn() throws Exception {
        startFacebookSdk();
        // Settings name fb_spam as a blocklisted event and fb_secret as an event to redact under
        // the key _removed_.
        FetchedAppSettingsManager.INSTANCE.parseAppSettingsFromJSON$facebook_core_release(APP_ID, new JSONObject(
                "{\"protected_mode_rules\":{\"blocklist_events\":[\"fb_spam\"],"
                        + "\"redacted_events\":[{\"key\":\"_removed_\",\"value\":[\"fb_secret\"]}]}}"));
        // Only the privacy-protection and blocklist gatekeepers are switched on; redaction has no
        // gatekeeper, so it stays off.
        FetchedAppGateKeepersManager.parseAppGateKeepersFromJSON$facebook_core_release(APP_ID, new JSONObject(
                "{\"data\":[{\"gatekeepers\":[{\"key\":\"FBSDKFeaturePrivacyProtection\",\"value\":true},"
                        + "{\"key\":\"FBSDKFeatureBlocklistEvents\",\"value\":true}]}]}"));
        // The parsed rules alone don't block anything until initialize starts the feature.
        assertFalse(BlocklistEventsManager.isInBlocklist("fb_spam"));

        FeatureGateInitializer.initialize();
        ShadowLooper.idleMainLooper(); // the settings callback is posted to the main thread

        // On: the blocklist rules apply. Off (no gatekeeper): the redaction rules stay unused.
        assertTrue(BlocklistEventsManager.isInBlocklist("fb_spam"));
        // A redacted name would have come back changed; fb_secret comes back unchanged, showing
        // redaction was not started.
        assertEquals("fb_secret", RedactedEventsManager.processEventsRedaction("fb_secret"));
    }

    @Test
    public void userIdStoreReadsTheIdTheSdkStored() throws Exception {
        startFacebookSdk();
        AppEventsLogger.setUserID("investor-42");
        // An empty task queued behind the setUserID write: once it completes, the earlier write
        // has run, provided the executor runs its tasks in order. get throws if this takes more
        // than 10 seconds.
        FutureTask<Object> drained = new FutureTask<>(() -> null);
        InternalAppEventsLogger.Companion.getAnalyticsExecutor().execute(drained);
        drained.get(10, TimeUnit.SECONDS);

        // The read starts only after the SDK has finished storing the id, so getUserId sees the
        // stored value.
        UserIdStore.initStoreAsync();
        assertEquals("investor-42", UserIdStore.getUserId());
    }
}
