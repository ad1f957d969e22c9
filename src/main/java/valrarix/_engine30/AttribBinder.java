/*
 * Compiles a vertex shader and a fragment shader, links them into one program, and maps the
 * engine's fixed slot numbers to GLSL names, so callers set inputs by slot rather than by
 * location. Attribute slots below 15 are bound to their names before linking, which makes each
 * attribute's location equal to its slot. Uniform slots from 15 up are looked up after linking and
 * cached. RenderEngine.useShader makes the program current; meshes and the engine then feed vertex
 * data, matrices and samplers through the slot methods.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A linked shader program whose inputs are set by fixed slot numbers, each bound to a name in
 * the GLSL. Attributes: 0 position, 1 normal, 2 color, 3 tangent, 4 texCoord, 13 boneIndices,
 * 14 boneWeights. Uniforms: samplers 15 baseTexture, 18 blendTexture, 19 envTexture,
 * 20 maskTexture; vec3 32 vector0, 33 vector1, 34 vector2; the engine's matrices 40 world,
 * 41 worldView, 42 worldViewProjection.
 */
public class AttribBinder {
    public static final int WORLD = 40, WORLD_VIEW = 41, WORLD_VIEW_PROJECTION = 42;

    /**
     * Slots below this are vertex attributes and the rest are uniforms; the constructor's two
     * loops split at this value.
     */
    private static final int ATTRIBUTES = 15;
    /**
     * Indexed by slot and sized to reach the highest slot, 42; null entries are unused slots,
     * which both loops skip.
     */
    private static final String[] NAMES = new String[43];
    // components per vertex of each attribute slot
    private static final int[] SIZES = {3, 3, 4, 4, 2, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4};

    static {
        String[] attributes = {"position", "normal", "color", "tangent", "texCoord"};
        System.arraycopy(attributes, 0, NAMES, 0, attributes.length);
        NAMES[13] = "boneIndices";
        NAMES[14] = "boneWeights";
        NAMES[15] = "baseTexture";
        NAMES[18] = "blendTexture";
        NAMES[19] = "envTexture";
        NAMES[20] = "maskTexture";
        NAMES[32] = "vector0";
        NAMES[33] = "vector1";
        NAMES[34] = "vector2";
        NAMES[WORLD] = "world";
        NAMES[WORLD_VIEW] = "worldView";
        NAMES[WORLD_VIEW_PROJECTION] = "worldViewProjection";
    }

    final int program;
    /**
     * Uniform locations by slot. A name the linked program does not use gets -1 from GL, and GL
     * ignores uniform calls at location -1.
     */
    private final int[] locations = new int[NAMES.length];

    public AttribBinder(String vertexSource, String pixelSource) {
        program = GL20.gl.glCreateProgram();
        GL20.gl.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GL20.gl.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, pixelSource));
        // glBindAttribLocation only takes effect at the next link, so this loop must run before
        // glLinkProgram.
        for (int slot = 0; slot < ATTRIBUTES; slot++) {
            if (NAMES[slot] != null)
                GL20.gl.glBindAttribLocation(program, slot, NAMES[slot]);
        }
        GL20.gl.glLinkProgram(program);

        int[] status = new int[1];
        GL20.gl.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is logged, not thrown; the program id is kept and the uniform lookups
        // still run.
        if (status[0] == 0)
            Logger.error("ERROR: shader link failed: " + GL20.gl.glGetProgramInfoLog(program));

        for (int slot = ATTRIBUTES; slot < NAMES.length; slot++) {
            if (NAMES[slot] != null)
                locations[slot] = GL20.gl.glGetUniformLocation(program, NAMES[slot]);
        }
    }

    private static int compile(int type, String source) {
        int shader = GL20.gl.glCreateShader(type);
        GL20.gl.glShaderSource(shader, source);
        GL20.gl.glCompileShader(shader);

        int[] status = new int[1];
        GL20.gl.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0)
            Logger.error("ERROR: shader compile failed: " + GL20.gl.glGetShaderInfoLog(shader));
        // The shader id is returned even when compilation failed; linking the program then fails
        // too.
        return shader;
    }

    /**
     * Reads the slot's attribute from a GL buffer, starting offset bytes in.
     */
    public void bindAttribute(int slot, int buffer, int type, boolean normalized, int stride, int offset) {
        GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GL20.gl.glEnableVertexAttribArray(slot);
        // SIZES gives the component count, e.g. 3 for normal or 2 for texCoord. The offset lets
        // one buffer hold several frames, as Mesh uses it for positions.
        GL20.gl.glVertexAttribPointer(slot, SIZES[slot], type, normalized, stride, offset);
    }

    /**
     * Reads the slot's attribute from floats in memory.
     */
    void bindArray(int slot, FloatBuffer data) {
        // With no array buffer bound, GL reads the pointer below as client memory instead of as an
        // offset into a buffer.
        GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GL20.gl.glEnableVertexAttribArray(slot);
        // GL reads from the buffer's current position, so it is rewound first; stride 0 means
        // tightly packed floats.
        data.position(0);
        GL20.gl.glVertexAttribPointer(slot, SIZES[slot], GLES20.GL_FLOAT, false, 0, data);
    }

    public void setUniform3f(int slot, float x, float y, float z) {
        GL20.gl.glUniform3f(locations[slot], x, y, z);
    }

    public void setUniform(int slot, Vector3 v) {
        setUniform3f(slot, v.x, v.y, v.z);
    }

    void setMatrix(int slot, float[] m) {
        GL20.gl.glUniformMatrix4fv(locations[slot], 1, false, m, 0);
    }

    /**
     * Makes the texture unit active and points the slot's sampler at it.
     */
    public void setSampler(int slot, int unit) {
        // A texture bound after this call lands on this unit. The sampler uniform holds the unit
        // index, not a texture id.
        GL20.gl.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GL20.gl.glUniform1i(locations[slot], unit);
    }
}
