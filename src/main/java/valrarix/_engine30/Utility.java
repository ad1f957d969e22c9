/*
 * Allocates direct, native-order NIO buffers sized from element counts and returns typed views of
 * them. It also copies float ranges into them and converts floats to half floats through
 * android.util.Half.
 */
package valrarix._engine30;

import android.util.Half;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Direct buffers in native order, as GL wants them, and number conversions.
 */
public class Utility {

    static ByteBuffer newByteBuffer(int bytes) {
        // Order is set on the ByteBuffer before the typed views are made, because a view takes the
        // order its buffer has at that moment.
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    public static IntBuffer newIntBuffer(int count) {
        // count ints need count * 4 bytes: 16 ints take 64 bytes.
        return newByteBuffer(count * 4).asIntBuffer();
    }

    public static ShortBuffer newShortBuffer(int count) {
        return newByteBuffer(count * 2).asShortBuffer();
    }

    public static FloatBuffer newFloatBuffer(int count) {
        return newByteBuffer(count * 4).asFloatBuffer();
    }

    public static void copyToBuffer(float[] src, int srcOffset, FloatBuffer dst, int count) {
        // Writes at dst's current position and moves it on by count; with fewer than count floats
        // of room left, put throws BufferOverflowException.
        dst.put(src, srcOffset, count);
    }

    /**
     * The IEEE 754 half float nearest to f, as GL_HALF_FLOAT_OES data takes it.
     */
    public static short toHalfFloat(float f) {
        // Rounds to the nearest representable half, so 1.0f gives 0x3C00.
        return Half.toHalf(f);
    }
}
