/*
 * Forwards activity results to a CallbackManagerImpl held by this instance and returns its boolean
 * answer unchanged.
 */
package app.internal;

import android.content.Intent;

import app.graph.ActivityResultHandler;

import com.facebook.internal.CallbackManagerImpl;

/**
 * The handler ActivityResultHandlerFactory makes: hands each activity result to facebook-core's
 * CallbackManagerImpl, which calls the callback registered for its request code.
 */
public final class DefaultResultHandler implements ActivityResultHandler {
    /**
     * Created together with the handler and kept for its lifetime; each DefaultResultHandler has
     * its own.
     */
    private final CallbackManagerImpl callbacks = new CallbackManagerImpl();

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return callbacks.onActivityResult(requestCode, resultCode, data);
    }
}
