/*
 * Declares a callback that reports whether it handled an activity result, with a factory whose
 * static create() returns a DefaultResultHandler.
 */
package app.graph;

import android.content.Intent;

import app.internal.DefaultResultHandler;

public interface ActivityResultHandler {

    public static final class ActivityResultHandlerFactory {
        public static final ActivityResultHandlerFactory INSTANCE = new ActivityResultHandlerFactory();

        public static final ActivityResultHandler create() {
            return new DefaultResultHandler();
        }
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
