/*
 * Base for the scenes that RenderLoop drives. Each renderer owns a RenderEngine made with its
 * context, is told when the surface is created and when its size changes, and is then drawn one
 * frame at a time. GL objects are made in onSurfaceCreated because a new GL context starts with
 * none.
 */
package valrarix._engine30;

import android.content.Context;

/**
 * What the engine's drawing loop runs: a renderer draws one frame at a time with its engine.
 */
public abstract class BaseRenderer {
    protected Context context;
    protected RenderEngine engine;

    public BaseRenderer(Context context) {
        this.context = context;
        this.engine = new RenderEngine(context);
    }

    public boolean isPortrait() {
        // Uses the size from the last onSurfaceChanged; before the first one, both sides are 1, so
        // this returns false.
        return engine.height > engine.width;
    }

    /**
     * The size in pixels of the surface that the next frames are drawn on.
     */
    void onSurfaceChanged(int width, int height) {
        engine.setSurfaceSize(width, height);
    }

    /**
     * The home screen's offsets, each 0 to 1.
     */
    public abstract void onOffsetChanged(float x, float y);

    /**
     * A new GL context is current: make the GL objects.
     */
    public abstract void onSurfaceCreated();

    public abstract void onDrawFrame();

    public abstract float getFrameRate();

    /**
     * The picture shows again.
     */
    public abstract void onResume();
}
