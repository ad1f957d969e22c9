/*
 * Wraps a 16-float array, starting as the identity, that android.opengl.Matrix calls write into
 * directly.
 */
package valrarix._engine30;

import android.opengl.Matrix;

/**
 * A 4x4 matrix in GL's column-major order.
 */
public class Matrix4 {
    public final float[] m = new float[16];

    public Matrix4() {
        setIdentity();
    }

    public void setIdentity() {
        Matrix.setIdentityM(m, 0);
    }
}
