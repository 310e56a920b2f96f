/*
 * Stand-in for the rotation-matrix helper: a column-major 4x4 matrix, handed to GL as its buffer,
 * starting as identity.
 */
package ro.brite.android.opengl.common;

import android.opengl.Matrix;

import java.nio.FloatBuffer;

public class GlMatrix {
    private final float[] m = new float[16];
    public final FloatBuffer buffer = FloatBuffer.wrap(m);

    public GlMatrix() {
        Matrix.setIdentityM(m, 0);
    }

    /** Makes this a rotation by angle degrees about (x, y, z). */
    public void setRotation(float angle, float x, float y, float z) {
        Matrix.setRotateM(m, 0, angle, x, y, z);
    }

    /** Applies other after this rotation: this becomes other x this. */
    public void leftMultiply(GlMatrix other) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, other.m, 0, m, 0);
        System.arraycopy(result, 0, m, 0, 16);
    }
}
