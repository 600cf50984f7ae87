package app.animation;

import android.graphics.Path;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * A class to create animation interpolators backed by {@link PathInterpolator}.
 */
public abstract class InterpolatorFactory {
    /**
     * Factory methods for {@link PathInterpolator}s.
     */
    public static abstract class PathInterpolators {
        /**
         * Creates a path interpolator from a quadratic bezier curve with the given control point.
         */
        public static PathInterpolator ofEndPoint(
                final float toX,
                final float toY) {
            // The two values are the single control point; the curve itself always runs from (0,0)
            // to (1,1).
            return new PathInterpolator(toX, toY);
        }

        /**
         * Creates a four-point path interpolator using a cubic bezier curve.
         *
         * @param aX The x position of the second point.
         * @param aY The y position of the second point.
         * @param bX The x position of the third point.
         * @param bY The y position of the third point.
         */
        public static PathInterpolator ofCubic(
                final float aX,
                final float aY,
                final float bX,
                final float bY) {
            // Only the two inner control points are passed; the end points are fixed at (0,0) and
            // (1,1).
            return new PathInterpolator(aX, aY, bX, bY);
        }

        /**
         * Creates a path interpolator from a path.
         */
        public static PathInterpolator ofPath(final Path path) {
            // The path must start at (0,0) and end at (1,1), or the constructor throws
            // IllegalArgumentException.
            return new PathInterpolator(path);
        }
    }

    /**
     * Creates a curve using a four-point cubic bezier.
     */
    public static Interpolator cubic(float c1x, float c1y, float c2x, float c2y) {
        return PathInterpolators.ofCubic(c1x, c1y, c2x, c2y);
    }

    /**
     * Creates an interpolator from a path.
     */
    public static Interpolator fromPath(Path path) {
        return PathInterpolators.ofPath(path);
    }
}
