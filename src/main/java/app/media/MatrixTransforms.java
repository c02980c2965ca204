/*
 * Edits a 4x4 OpenGL matrix in place at offset 0. Each method post-multiplies a move to the centre
 * of the unit square, the transform, and a move back, so points are shifted, transformed and
 * shifted again, which makes the transform pivot on (0.5, 0.5).
 */
package app.media;

import android.opengl.Matrix;

public abstract class MatrixTransforms {
    public static void rotateAroundCenter(
            float[] transformation,
            float degrees
    ) {
        Matrix.translateM(
                transformation,
                0,
                0.5f,
                0.5f,
                0.0f
        );

        // The rotation is about the z axis, so it turns in the x-y plane.
        Matrix.rotateM(
                transformation,
                0,
                degrees,
                0f,
                0f,
                1f
        );

        Matrix.translateM(
                transformation,
                0,
                -0.5f,
                -0.5f,
                0.0f
        );
    }

    public static void flipVertically(
            float[] transformation
    ) {
        Matrix.translateM(
                transformation,
                0,
                0.0f,
                0.5f,
                0.0f
        );

        // Scaling y by -1 between the two moves maps y to 1 - y, so 0.25 becomes 0.75 and x is
        // untouched.
        Matrix.scaleM(
                transformation,
                0,
                1.0f,
                -1.0f,
                1.0f
        );

        Matrix.translateM(
                transformation,
                0,
                -0.0f,
                -0.5f,
                0.0f
        );
    }
}
