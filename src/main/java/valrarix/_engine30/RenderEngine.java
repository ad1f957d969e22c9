/*
 * Holds a renderer's managers and its current drawing state: the world matrix built by
 * loadIdentity, scale, translate and rotate, the current camera and the current shader. Each draw
 * combines these into the world, world-view and world-view-projection matrices and sends them to
 * the shader, so useShader and setCamera must be called before drawMesh or drawMeshBuffers.
 * setRenderTarget chooses between the window surface and an off-screen texture.
 */
package valrarix._engine30;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * What a renderer draws with: shaders, textures and meshes by name, a model transform, the camera,
 * and the surface or render target that it draws on.
 */
public class RenderEngine {
    public final ShaderManager shaders = new ShaderManager();
    public final TextureManager textures;
    public final MeshManager meshes = new MeshManager();

    // the surface's size in pixels
    int width = 1, height = 1;

    private final float[] world = new float[16];
    private final float[] worldView = new float[16];
    private final float[] worldViewProjection = new float[16];
    private Camera camera;
    private AttribBinder shader;

    public RenderEngine(Context context) {
        textures = new TextureManager(context);
        loadIdentity();
    }

    void setSurfaceSize(int width, int height) {
        this.width = width;
        this.height = height;
        // The viewport follows the surface size, and setRenderTarget sets it again when drawing
        // returns to the surface.
        GL20.gl.glViewport(0, 0, width, height);
    }

    public void useShader(AttribBinder shader) {
        this.shader = shader;
        GL20.gl.glUseProgram(shader.program);
    }

    public void loadIdentity() {
        // Resets only the world matrix; the camera's matrices are separate.
        Matrix.setIdentityM(world, 0);
    }

    public void scale(float x, float y, float z) {
        // Each call multiplies on the right, so the last call applies to the vertices first:
        // translate followed by rotate turns the model in place before moving it.
        Matrix.scaleM(world, 0, x, y, z);
    }

    public void translate(float x, float y, float z) {
        Matrix.translateM(world, 0, x, y, z);
    }

    public void rotate(float degrees, float x, float y, float z) {
        Matrix.rotateM(world, 0, degrees, x, y, z);
    }

    /**
     * Draws with this camera from now on, its projection made for the surface's aspect.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        // The aspect comes from the current surface size, e.g. 1080 by 1920 gives 0.5625. After a
        // size change, setCamera must be called again to rebuild the projection.
        camera.setAspect((float) width / height);
    }

    /**
     * Draws into the target's texture, or onto the surface when target is null.
     *
     * @param level  the mip level of the target's texture drawn into
     * @param clear  clears colour and depth first
     */
    public void setRenderTarget(RenderTarget target, int level, boolean clear) {
        if (target == null) {
            GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // Back on the surface, the viewport covers the surface's full size again.
            GL20.gl.glViewport(0, 0, width, height);
        } else {
            target.bindForDrawing(level);
        }
        if (clear)
            GL20.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    public void drawMesh(Mesh mesh) {
        setMatrices();
        // Always draws frame 0 of the mesh.
        mesh.render(shader, 0, 0, 0);
        drawElements(mesh);
    }

    /**
     * Draws the mesh's triangles with vertex data from memory in place of its own.
     */
    public void drawMeshBuffers(Mesh mesh, FloatBuffer positions, FloatBuffer normals, FloatBuffer texCoords) {
        setMatrices();
        // Only the mesh's indices are used, so these arrays must follow the mesh's vertex order,
        // as Cloth's do.
        shader.bindArray(0, positions);
        shader.bindArray(1, normals);
        shader.bindArray(4, texCoords);
        GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.indexBuffer);
        drawElements(mesh);
    }

    private void drawElements(Mesh mesh) {
        GL20.gl.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
    }

    private void setMatrices() {
        // In column-major order, worldView = view * world and worldViewProjection = projection *
        // worldView, so a vertex is taken through the world, then the view, then the projection.
        Matrix.multiplyMM(worldView, 0, camera.getViewMatrix().m, 0, world, 0);
        Matrix.multiplyMM(worldViewProjection, 0, camera.getProjectionMatrix().m, 0, worldView, 0);
        shader.setMatrix(AttribBinder.WORLD, world);
        shader.setMatrix(AttribBinder.WORLD_VIEW, worldView);
        shader.setMatrix(AttribBinder.WORLD_VIEW_PROJECTION, worldViewProjection);
    }
}
