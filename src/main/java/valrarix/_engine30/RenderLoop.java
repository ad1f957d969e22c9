/*
 * Runs the engine's frames on the main looper. surfaceChanged builds the EGL context on first use
 * and a window surface, makes both current and informs the renderer. schedule then posts run,
 * which draws, swaps and posts itself again. Visibility and the surface both gate that posting,
 * and each post first removes any pending one. surfaceDestroyed drops only the window surface.
 * release also ends the context and display, so the next surfaceChanged builds a new context and
 * calls onSurfaceCreated again.
 */
package valrarix._engine30;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

/**
 * The engine's drawing loop, for the wallpaper and the dream alike: an OpenGL ES 2 context (EGL14)
 * on a SurfaceHolder's surface, and a frame of the renderer on the main looper every
 * 1000 / getFrameRate() ms while the surface is there and shown. The context lasts until release,
 * so the renderer's GL objects outlive a surface.
 */
public class RenderLoop implements SurfaceHolder.Callback, Runnable {
    final BaseRenderer renderer;
    /**
     * Frames are posted to the main looper, so run always executes on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EGLDisplay display;
    private EGLConfig config;
    /**
     * Null until the first surfaceChanged and again after release; surfaceChanged reads that null
     * to know the renderer's GL objects must be built.
     */
    private EGLContext eglContext;
    /**
     * Null while there is no window surface; schedule posts no frame then.
     */
    private EGLSurface surface;
    private boolean visible;
    /**
     * Counts drawn frames for the log line written on hiding; it is never reset.
     */
    private int frames;

    public RenderLoop(BaseRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Captured before createContext sets eglContext, so onSurfaceCreated runs only for a fresh
        // context and not on every size change.
        boolean newContext = eglContext == null;
        if (newContext)
            createContext();
        // A surface kept from an earlier call is reused; only surfaceDestroyed clears it.
        if (surface == null)
            surface = EGL14.eglCreateWindowSurface(display, config, holder, new int[] {EGL14.EGL_NONE}, 0);
        // The renderer callbacks below issue GL calls, which need this context current.
        EGL14.eglMakeCurrent(display, surface, surface, eglContext);

        if (newContext)
            renderer.onSurfaceCreated();
        renderer.onSurfaceChanged(width, height);
        // Starts frames if already visible; otherwise setVisible(true) will.
        schedule();
    }

    private void createContext() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor into version[1];
        // neither is read afterwards.
        EGL14.eglInitialize(display, version, 0, version, 1);

        // 8 bits per color channel, a 16-bit depth buffer and ES 2 rendering; no alpha size is
        // requested.
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        // Asks for at most one config and takes the first match.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, new int[1], 0);
        config = configs[0];
        // No share context; client version 2 matches the ES2 bit requested in the config.
        eglContext = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Pending frames are removed first so run does not draw to a surface being destroyed.
        handler.removeCallbacks(this);
        if (surface != null) {
            // The surface is detached before it is destroyed; the context itself stays alive with
            // the renderer's GL objects.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            surface = null;
        }
    }

    /**
     * Draws while visible; the renderer resumes each time the picture shows again.
     */
    public void setVisible(boolean visible) {
        // Only a hidden-to-shown change resumes the renderer; a repeated setVisible(true) does
        // not.
        if (visible && !this.visible)
            renderer.onResume();
        if (!visible && this.visible)
            Logger.info("RenderLoop hidden after " + frames + " frames");
        this.visible = visible;
        schedule();
    }

    /**
     * Stops drawing and lets go of EGL.
     */
    public void release() {
        // null is passed because surfaceDestroyed never reads the holder.
        surfaceDestroyed(null);
        if (eglContext != null) {
            EGL14.eglDestroyContext(display, eglContext);
            // display and config keep their old values; the next createContext overwrites both.
            EGL14.eglTerminate(display);
            eglContext = null;
        }
    }

    private void schedule() {
        // Clearing first keeps at most one run queued, even when several callbacks call schedule
        // in a row.
        handler.removeCallbacks(this);
        if (visible && surface != null)
            handler.post(this);
    }

    @Override
    public void run() {
        EGL14.eglMakeCurrent(display, surface, surface, eglContext);
        renderer.onDrawFrame();
        frames++;
        EGL14.eglSwapBuffers(display, surface);
        // The (long) cast drops any fraction: at 30 frames a second the next frame comes 33 ms
        // later. The loop keeps going until schedule or surfaceDestroyed removes this callback.
        handler.postDelayed(this, (long) (1000 / renderer.getFrameRate()));
    }
}
