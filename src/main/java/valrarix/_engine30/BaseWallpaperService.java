/*
 * Runs a renderer as a live wallpaper. Each wallpaper engine the system asks for gets its own
 * RenderLoop and renderer, and passes surface changes, visibility, home-screen offsets and
 * destruction on to that loop. Assets gets its context in the service's onCreate, before any
 * engine exists.
 */
package valrarix._engine30;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A live wallpaper that draws a renderer on the wallpaper's surface with the engine's drawing loop,
 * while it is visible.
 */
public abstract class BaseWallpaperService extends WallpaperService {

    protected abstract BaseRenderer createWallpaperRenderer();

    @Override
    public void onCreate() {
        super.onCreate();
        Assets.setContext(this);
    }

    @Override
    public Engine onCreateEngine() {
        return new RendererEngine();
    }

    class RendererEngine extends Engine {
        private RenderLoop loop;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // One loop per engine, so each engine the system creates, such as a preview next to
            // the set wallpaper, draws on its own.
            loop = new RenderLoop(createWallpaperRenderer());
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            loop.surfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            loop.surfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            loop.setVisible(visible);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
            // Only the offsets from 0 to 1 reach the renderer; the step sizes and pixel offsets
            // are dropped.
            loop.renderer.onOffsetChanged(xOffset, yOffset);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            loop.release();
        }
    }
}
