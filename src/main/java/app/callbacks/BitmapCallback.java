/*
 * Single-method callback for bitmap downloads; implementations must handle a null bitmap.
 */
package app.callbacks;

import android.graphics.Bitmap;

/**
 * Receives a downloaded bitmap, or null when the download failed.
 */
public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
