/*
 * Checks the two Facebook graph helpers against facebook-core. A static callback registered with
 * CallbackManagerImpl under one request code shows that the factory-made ActivityResultHandler
 * forwards only results for a registered code. DeferredInit is run after startFacebookSdk to show
 * it calls its callback within call().
 */
package app.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import app.core.FbCoreFragmentsTest;

import com.facebook.internal.CallbackManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FbGraphFragmentsTest {

    @Test
    public void factoryHandlerHandsResultsToTheCallbackOfTheirRequestCode() {
        // Collects the result codes the registered callback receives, to prove how many results
        // reached it.
        List<Integer> results = new ArrayList<>();
        CallbackManagerImpl.registerStaticCallback(4242, (resultCode, data) -> results.add(resultCode));
        // The handler from the factory dispatches through the statically registered callbacks.
        ActivityResultHandler handler = ActivityResultHandler.ActivityResultHandlerFactory.create();

        // A registered code is handled and reported as such.
        assertTrue(handler.onActivityResult(4242, Activity.RESULT_OK, new Intent()));
        // No callback is registered for 4243, so the handler reports it unhandled and the list
        // gains nothing.
        assertFalse(handler.onActivityResult(4243, Activity.RESULT_OK, new Intent()));
        assertEquals(List.of(Activity.RESULT_OK), results);
    }

    @Test
    public void deferredInitTellsItsCallbackOnceTheSdkIsUp() throws Exception {
        FbCoreFragmentsTest.startFacebookSdk();
        // A one-element array, so the lambda can set a flag the test reads afterwards.
        boolean[] told = {false};
        // The flag is read right after call() returns, so the callback must run within that call.
        new DeferredInit(() -> told[0] = true).call();
        assertTrue(told[0]);
    }
}
