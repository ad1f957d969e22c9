/*
 * A plain, mutable holder of four floats; the constructor without arguments starts at the identity
 * rotation (0, 0, 0, 1).
 */
package valrarix._engine30;

/**
 * A rotation quaternion (x, y, z, w), or four numbers such as a colour or a position with w = 1.
 */
public class Quaternion {
    public float x, y, z, w;

    public Quaternion() {
        w = 1;
    }

    public Quaternion(float x, float y, float z, float w) {
        set(x, y, z, w);
    }

    public void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
