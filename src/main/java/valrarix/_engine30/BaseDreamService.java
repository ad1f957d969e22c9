/*
 * Runs a renderer as a daydream. The context is stored at creation, and the drawing loop and a
 * full-screen SurfaceView are made when the window attaches. Drawing is switched on and off with
 * dreaming, and the loop is released on detach. The SurfaceView's holder callbacks drive the
 * loop's surface.
 */
package valrarix._engine30;

import android.service.dreams.DreamService;
import android.view.SurfaceView;

/**
 * A DayDream that shows a renderer full screen on a SurfaceView, drawn with the engine's drawing
 * loop while it dreams.
 */
public abstract class BaseDreamService extends DreamService {
    private RenderLoop loop;

    /**
     * Called once Assets has the app's context.
     */
    protected abstract BaseRenderer createDreamRenderer();

    @Override
    public void onCreate() {
        super.onCreate();
        Assets.setContext(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setFullscreen(true);
        // Made here, after onCreate has given Assets the context that the renderer may read.
        loop = new RenderLoop(createDreamRenderer());
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(loop);
        setContentView(view);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        loop.setVisible(true);
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        loop.setVisible(false);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        loop.release();
    }
}
