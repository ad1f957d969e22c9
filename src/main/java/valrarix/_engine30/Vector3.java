/*
 * Holds a mutable float vector. Its operations write their results back into the vector through
 * set; only cross writes into a separate output, and dot returns a value.
 */
package valrarix._engine30;

/**
 * A 3D vector, changed in place.
 */
public class Vector3 {
    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Rotates about the Z axis, counter-clockwise seen from +Z.
     */
    public void rotateZ(float degrees) {
        // The usual 2D rotation of x and y with z kept: 90 degrees turns (1, 0, 0) into (0, 1, 0),
        // with rounding leaving a tiny nonzero x.
        double r = Math.toRadians(degrees);
        float c = (float) Math.cos(r);
        float s = (float) Math.sin(r);
        set(x * c - y * s, x * s + y * c, z);
    }

    /**
     * Makes the length 1; a zero vector stays zero.
     */
    public void normalize() {
        // Length from the dot with itself: (3, 4, 0) gives 5 and becomes (0.6, 0.8, 0).
        float len = (float) Math.sqrt(dot(this));
        if (len > 0)
            scale(1 / len);
    }

    public float dot(Vector3 v) {
        return dot(v.x, v.y, v.z);
    }

    public float dot(float x, float y, float z) {
        return this.x * x + this.y * y + this.z * z;
    }

    public void scale(float s) {
        set(x * s, y * s, z * s);
    }

    /**
     * In place: this becomes this minus v.
     */
    public void subtract(Vector3 v) {
        set(x - v.x, y - v.y, z - v.z);
    }

    /**
     * out = a x b; out may be a or b.
     */
    public static void cross(Vector3 out, Vector3 a, Vector3 b) {
        // All three components are computed before set writes any, which is why out may be the
        // same object as a or b.
        out.set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
}
