/*
 * Draws the source through a shader onto a new square bitmap, clipped to a circle by drawCircle.
 * Pixels outside the circle stay transparent, and the source bitmap is not changed.
 */
package app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import app.log.VisitorLogger;

/**
 * Crops a bitmap to a circle: the largest centred circle of the image on a transparent square.
 */
public class CircularBitmapHelper {

    public final String logTag = "NV-CBH";
    public Context context;

    public CircularBitmapHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns a new ARGB square bitmap whose side is the shorter side of the source, or null for a
     * null source or when the crop fails.
     */
    public Bitmap makeCircular(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // A source with a zero side makes createBitmap throw, and the catch then returns null.
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            // Anti-aliasing smooths the edge of the circle.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // Centres the square on the source. Example: a 200×100 source gives size 100 and a
            // shift of (-50, 0), so columns 50 to 149 are drawn.
            matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            float radius = size / 2f;
            canvas.drawCircle(radius, radius, radius, paint);
            return output;
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
            return null;
        }
    }
}
