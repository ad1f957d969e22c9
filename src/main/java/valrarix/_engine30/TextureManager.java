/*
 * Uploads app drawables as GL textures and remembers each name's texture id. exists and drawableId
 * look names up among the app's resources without GL. load decodes, uploads and sets wrapping and
 * filtering once per name, and bind binds by name. unloadAll deletes every texture and empties the
 * map, which is what lets load upload a name again. load, bind and unloadAll need a current GL
 * context.
 */
package valrarix._engine30;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.HashMap;

/**
 * Textures by name, decoded from the app's drawables of that name.
 */
public class TextureManager {
    private final Context context;
    /**
     * Name to GL texture id; a name is present only after a successful upload.
     */
    private final HashMap<String, Integer> textures = new HashMap<>();

    public TextureManager(Context context) {
        this.context = context;
    }

    /**
     * Whether the app has a texture of that name; needs no GL.
     */
    public boolean exists(String name) {
        return drawableId(name) != 0;
    }

    private int drawableId(String name) {
        // getIdentifier gives 0 when the app has no drawable of that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Loads and uploads a texture, once.
     *
     * @param repeat   wraps with GL_REPEAT, else GL_CLAMP_TO_EDGE
     * @param mipmaps  builds mipmaps and filters with them
     */
    public void load(String name, boolean repeat, boolean mipmaps) {
        // A loaded name is not decoded again, whatever repeat and mipmaps are this time.
        if (textures.containsKey(name))
            return;
        int id = drawableId(name);
        // A missing drawable is logged and not stored, so every later load of it looks it up and
        // logs again.
        if (id == 0) {
            Logger.error("TextureManager: no texture " + name);
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this, decodeResource scales the bitmap for the screen density; the log line then
        // reports the drawable's own size, such as 32x16.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);

        int[] texture = new int[1];
        GL20.gl.glGenTextures(1, texture, 0);
        GL20.gl.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        int wrap = repeat ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
        GL20.gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GL20.gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        // Magnification is always linear; minification uses the trilinear mipmap filter only when
        // mipmaps are asked for.
        GL20.gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GL20.gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                mipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
        // Mipmaps are built from the level 0 just uploaded, so this must follow texImage2D.
        if (mipmaps)
            GL20.gl.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

        // Logged before recycle, which frees the bitmap's pixels; the GL texture keeps its own
        // copy.
        Logger.info("TextureManager loaded " + name + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        bitmap.recycle();
        textures.put(name, texture[0]);
    }

    /**
     * Loads a texture that repeats, with mipmaps.
     */
    public void loadDefault(String name) {
        load(name, true, true);
    }

    /**
     * Binds the texture onto the active unit; one not loaded binds none.
     */
    public void bind(String name) {
        Integer texture = textures.get(name);
        // An unknown name binds texture 0 instead of leaving the previous binding in place.
        GL20.gl.glBindTexture(GLES20.GL_TEXTURE_2D, texture == null ? 0 : texture);
    }

    public void unloadAll() {
        Logger.info("TextureManager unloading all textures");
        for (int texture : textures.values())
            GL20.gl.glDeleteTextures(1, new int[] {texture}, 0);
        // Cleared so later loads upload again rather than binding deleted ids.
        textures.clear();
    }
}
