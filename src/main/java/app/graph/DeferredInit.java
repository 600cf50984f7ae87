package app.graph;

import com.facebook.FacebookSdk;

import java.util.concurrent.Callable;

public final class DeferredInit implements Callable<Object> {
    private final FacebookSdk.InitializeCallback callback;

    /**
     * call() hands the callback on to the SDK, which calls it once it is initialized.
     */
    public DeferredInit(FacebookSdk.InitializeCallback callback) {
        this.callback = callback;
    }

    @Override
    public final Object call() {
        FacebookSdk.sdkInitialize(FacebookSdk.getApplicationContext(), callback);
        return null;
    }
}
