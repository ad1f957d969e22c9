/*
 * Builds a quaternion from three orthonormal axes and normalizes quaternions in place, writing
 * into the given objects.
 */
package valrarix._engine30;

/**
 * Quaternion operations.
 */
public class QuatMath {

    /**
     * The rotation that takes the X, Y and Z axes to right, forward and up, which are unit
     * vectors at right angles to each other.
     */
    public static void fromAxes(Quaternion out, Vector3 right, Vector3 forward, Vector3 up) {
        // The rotation matrix has right, forward and up as its columns.
        float m00 = right.x, m01 = forward.x, m02 = up.x;
        float m10 = right.y, m11 = forward.y, m12 = up.y;
        float m20 = right.z, m21 = forward.z, m22 = up.z;
        // The branch picks the largest of the trace and the three diagonal entries, which keeps
        // the square root and the divisor s well away from zero. E.g. the identity axes give trace
        // 3, s = 4 and the quaternion (0, 0, 0, 1).
        float trace = m00 + m11 + m22;

        if (trace > 0) {
            float s = (float) Math.sqrt(trace + 1) * 2;
            out.set((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, s / 4);
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1 + m00 - m11 - m22) * 2;
            out.set(s / 4, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s);
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1 + m11 - m00 - m22) * 2;
            out.set((m01 + m10) / s, s / 4, (m12 + m21) / s, (m02 - m20) / s);
        } else {
            float s = (float) Math.sqrt(1 + m22 - m00 - m11) * 2;
            out.set((m02 + m20) / s, (m12 + m21) / s, s / 4, (m10 - m01) / s);
        }
    }

    /**
     * Makes the length 1; a zero quaternion becomes the identity.
     */
    public static void normalize(Quaternion q) {
        float len = (float) Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w);
        if (len == 0)
            q.set(0, 0, 0, 1);
        else
            q.set(q.x / len, q.y / len, q.z / len, q.w / len);
    }
}
