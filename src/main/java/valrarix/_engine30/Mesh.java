/*
 * Reads the binary model format into MeshData and uploads it to GL as separate static buffers,
 * then binds one frame's attributes for drawing. Texcoords, colours and indices are shared by all
 * frames. Positions, normals and tangents hold every frame back to back, so render picks a frame
 * by its byte offset into the same buffer. load must run with a current GL context, before render;
 * RenderEngine then issues the draw with indexBuffer and indexCount.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedHashMap;

/**
 * A model in GL buffers, one buffer per kind of data, that draws any of its frames.
 * Used for meshes of several frames; InterleavedMesh takes those of one.
 *
 * Model file format (big-endian): int magic "MDL1", frame count, vertex count, index count,
 * colour byte count (0 for none), tag count; floats positions (3 per vertex, every frame), bytes
 * normals (3 per vertex, every frame), floats texcoords (2 per vertex), bytes colours, shorts
 * indices; then each tag's name (UTF) and for each frame its position, up and forward (3 floats
 * each).
 */
public class Mesh {
    private static final int MAGIC = 0x4D444C31;

    protected String name;
    protected LinkedHashMap<String, Tag> extras;
    protected int vertexCount;
    protected int indexBuffer;
    protected int indexCount;
    protected int dataType = GLES20.GL_FLOAT;

    private int frames;
    private int positionBuffer, normalBuffer, texCoordBuffer;
    // -1 where the data has none
    private int colorBuffer = -1, tangentBuffer = -1;

    public static MeshData readMeshData(String name, InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(is));
        // A wrong header stops the read before any of its counts are used.
        if (in.readInt() != MAGIC)
            throw new IOException(name + " is not a model");

        int frames = in.readInt();
        int vertices = in.readInt();
        // Array lengths come straight from the header; a file that ends early makes the reads
        // below throw EOFException.
        short[] indices = new short[in.readInt()];
        byte[] colors = new byte[in.readInt()];
        int tagCount = in.readInt();

        // Sections are read in file order: e.g. 2 frames of 100 vertices are 600 position floats,
        // then 600 normal bytes, then 200 texcoord floats.
        float[] positions = readFloats(in, frames * vertices * 3);
        byte[] normals = new byte[frames * vertices * 3];
        in.readFully(normals);
        float[] texCoords = readFloats(in, vertices * 2);
        in.readFully(colors);
        for (int i = 0; i < indices.length; i++)
            indices[i] = in.readShort();

        // An empty colour section is passed as null, so load makes no colour buffer for it.
        MeshData md = new MeshData(positions, normals, null, null, null, texCoords,
                colors.length > 0 ? colors : null, indices, frames);
        md.name = name;
        md.extras = new LinkedHashMap<>();

        for (int t = 0; t < tagCount; t++) {
            // Tags keep their file order in the LinkedHashMap, keyed by name; a repeated name
            // replaces the earlier tag but keeps its place.
            Tag tag = new Tag(frames);
            String tagName = in.readUTF();
            tag.setName(tagName);
            for (int f = 0; f < frames; f++) {
                tag.setPosition(in.readFloat(), in.readFloat(), in.readFloat(), f);
                tag.setUp(in.readFloat(), in.readFloat(), in.readFloat(), f);
                tag.setForward(in.readFloat(), in.readFloat(), in.readFloat(), f);
            }
            md.extras.put(tagName, tag);
        }
        return md;
    }

    private static float[] readFloats(DataInputStream in, int count) throws IOException {
        float[] values = new float[count];
        for (int i = 0; i < count; i++)
            values[i] = in.readFloat();
        return values;
    }

    public synchronized void load(MeshData md, boolean useTanSpace) {
        name = md.name;
        extras = md.extras;
        vertexCount = md.getVertexCount();
        frames = md.frameCount;

        // Tangents are generated only when requested and missing, and before the uploads so that
        // they get a buffer.
        if (useTanSpace && md.tangents == null)
            md.generateTangents();

        // Sizes are in bytes: each float takes 4, so e.g. 600 position floats take 2400 bytes.
        // Byte arrays take 1 byte per entry and the shorts take 2.
        positionBuffer = upload(GLES20.GL_ARRAY_BUFFER, floats(md.positions), md.positions.length * 4);
        normalBuffer = upload(GLES20.GL_ARRAY_BUFFER, bytes(md.normals), md.normals.length);
        texCoordBuffer = upload(GLES20.GL_ARRAY_BUFFER, floats(md.texCoords), md.texCoords.length * 4);
        if (md.colors != null)
            colorBuffer = upload(GLES20.GL_ARRAY_BUFFER, bytes(md.colors), md.colors.length);
        if (md.tangents != null)
            tangentBuffer = upload(GLES20.GL_ARRAY_BUFFER, bytes(md.tangents), md.tangents.length);

        indexBuffer = upload(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                Utility.newShortBuffer(md.indices.length).put(md.indices), md.indices.length * 2);
        indexCount = md.indices.length;
    }

    private static Buffer floats(float[] data) {
        FloatBuffer fb = Utility.newFloatBuffer(data.length);
        Utility.copyToBuffer(data, 0, fb, data.length);
        return fb;
    }

    private static Buffer bytes(byte[] data) {
        return Utility.newByteBuffer(data.length).put(data);
    }

    /**
     * A new GL buffer holding the data.
     */
    private static int upload(int target, Buffer data, int bytes) {
        IntBuffer id = Utility.newIntBuffer(1);
        GL20.gl.glGenBuffers(1, id);
        // Rewinds the buffer, because glBufferData reads from its position and put leaves that
        // position at the end.
        data.position(0);
        GL20.gl.glBindBuffer(target, id.get(0));
        GL20.gl.glBufferData(target, bytes, data, GLES20.GL_STATIC_DRAW);
        // Unbinds the target so that no later call acts on this buffer unless it binds it again.
        GL20.gl.glBindBuffer(target, 0);
        return id.get(0);
    }

    /**
     * Binds the given frame's data and the indices, ready to draw.
     */
    public void render(AttribBinder binder, int frameNum, int unusedInt, float unusedFloat) {
        // An out-of-range frame logs an error and draws frame 0, as InterleavedMesh does.
        if (frameNum >= frames || frameNum < 0) {
            Logger.error("ERROR: Mesh.render (" + name + ") given a frameNum outside of frames: " + frameNum);
            frameNum = 0;
        }
        // The frame's first vertex: e.g. frame 2 of a 100-vertex mesh starts at vertex 200, so
        // positions start 2400 bytes in (12 per vertex), normals 600 (3 per vertex) and tangents
        // 800 (4 per vertex).
        int vertex = frameNum * vertexCount;

        binder.bindAttribute(0, positionBuffer, GLES20.GL_FLOAT, false, 0, vertex * 12);
        // Normals are signed bytes that GL scales into the range -1 to 1.
        binder.bindAttribute(1, normalBuffer, GLES20.GL_BYTE, true, 0, vertex * 3);
        // Texcoords and colours are the same for every frame, so they always start at offset 0.
        binder.bindAttribute(4, texCoordBuffer, GLES20.GL_FLOAT, false, 0, 0);
        if (colorBuffer >= 0)
            binder.bindAttribute(2, colorBuffer, GLES20.GL_UNSIGNED_BYTE, true, 0, 0);
        if (tangentBuffer >= 0)
            binder.bindAttribute(3, tangentBuffer, GLES20.GL_BYTE, true, 0, vertex * 4);

        // The index buffer stays bound, and the caller's glDrawElements reads it from offset 0.
        GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
    }

    /**
     * Frees the GL buffers.
     */
    public void unload() {
        GL20.gl.glDeleteBuffers(6, new int[] {indexBuffer, positionBuffer, normalBuffer, texCoordBuffer,
                colorBuffer, tangentBuffer}, 0);
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public int getLastFrame() {
        // A single-frame mesh returns 0; render accepts frames from 0 up to this value.
        return frames - 1;
    }
}
