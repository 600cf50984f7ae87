package app.graph;

import com.facebook.c_2;

import java.util.concurrent.Callable;

public final class DeferredInit implements Callable<Object> {
    /**
     * The constructor argument is ignored and call() never uses it.
     */
    public DeferredInit(c_2.b_2 callback) {
    }

    @Override
    public final Object call() {
        return c_2.e(null);
    }
}
