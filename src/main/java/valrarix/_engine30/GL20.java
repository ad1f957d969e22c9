/*
 * Extends GLES20 so that its static GL calls are reached through one shared instance, GL20.gl, and
 * adds an extension check.
 */
package valrarix._engine30;

import android.opengl.GLES20;

/**
 * The engine's GL calls go through GL20.gl: OpenGL ES 2 as GLES20 has it, and what the device
 * supports.
 */
public class GL20 extends GLES20 {
    public static final GL20 gl = new GL20();

    /**
     * Whether vertex data may be half floats (GL_OES_vertex_half_float); asks the current context.
     */
    public boolean supportsHalfFloat() {
        // A null extension string counts as unsupported.
        String extensions = glGetString(GL_EXTENSIONS);
        return extensions != null && extensions.contains("GL_OES_vertex_half_float");
    }
}
