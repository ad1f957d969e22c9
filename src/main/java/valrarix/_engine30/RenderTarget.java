/*
 * Builds an offscreen framebuffer whose color lands in a texture. The constructor allocates an
 * empty texture of the given size and format, a 16-bit depth renderbuffer of the same size, and a
 * framebuffer with only the depth attached. bindForDrawing attaches the texture as color for the
 * chosen mip level each time it is called. bindAsTexture and setParameters later sample and
 * configure the same texture.
 */
package valrarix._engine30;

import android.opengl.GLES20;

/**
 * A texture that the engine draws into, with a depth buffer of its own.
 */
public class RenderTarget {
    private final int width, height;
    private final int target;
    private final int texture;
    private final int framebuffer;

    /**
     * @param target  the texture's GL target, such as GL_TEXTURE_2D
     * @param format  its GL pixel format, such as GL_RGBA
     */
    public RenderTarget(int width, int height, int target, int format) {
        this.width = width;
        this.height = height;
        this.target = target;

        // One array is reused for the texture, renderbuffer and framebuffer names; each name is
        // read right after it is generated.
        int[] ids = new int[1];
        GL20.gl.glGenTextures(1, ids, 0);
        texture = ids[0];
        GL20.gl.glBindTexture(target, texture);
        // Null data allocates storage without filling it; the same format serves as internal and
        // pixel format, as ES 2 requires.
        GL20.gl.glTexImage2D(target, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);

        GL20.gl.glGenRenderbuffers(1, ids, 0);
        GL20.gl.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, ids[0]);
        // The depth buffer matches the full texture size, whatever mip level is drawn later.
        GL20.gl.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);

        GL20.gl.glGenFramebuffers(1, ids, 0);
        framebuffer = ids[0];
        // Each construction binds a nonzero framebuffer once here, and each bindForDrawing once
        // more.
        GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GL20.gl.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, ids[0]);
        // Back to the default framebuffer, so construction leaves later drawing aimed at the
        // screen.
        GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * filter is applied to both minification and magnification, and wrap to both S and T.
     */
    public void setParameters(int filter, int wrap) {
        // glTexParameteri acts on the bound texture, so it is bound first; it stays bound
        // afterwards.
        bindAsTexture();
        GL20.gl.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GL20.gl.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GL20.gl.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GL20.gl.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, wrap);
    }

    /**
     * Binds the texture onto the active unit.
     */
    public void bindAsTexture() {
        GL20.gl.glBindTexture(target, texture);
    }

    /**
     * Makes this the target of drawing, the given mip level of its texture attached.
     */
    void bindForDrawing(int level) {
        GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // Color is attached here rather than in the constructor so the caller picks the mip level;
        // before the first call the framebuffer has depth only.
        GL20.gl.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, target, texture, level);
        // The viewport always covers the full width by height.
        GL20.gl.glViewport(0, 0, width, height);
    }
}
