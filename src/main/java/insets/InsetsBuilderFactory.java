/*
 * Creates an empty WindowInsets.Builder on each call.
 */
package insets;

import android.view.WindowInsets;

public abstract class InsetsBuilderFactory {
    public static WindowInsets.Builder newBuilder() {
        return new WindowInsets.Builder();
    }
}
