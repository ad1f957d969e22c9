/*
 * Robolectric tests checking that the flag renderer draws about 30 frames a second only while
 * visible, for both the wallpaper engine and the dream. CountingWallpaper wraps each renderer it
 * creates so the test can read the frame count and sway through static fields.
 */
package valrarix.flag_free;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {
    /**
     * Static so the renderer built inside the service stays reachable after createRenderer
     * returns.
     */
    static FlagRenderer renderer;
    static int frames;

    public static class CountingWallpaper extends WallpaperService {
        @Override
        protected FlagRenderer createRenderer() {
            return renderer = new FlagRenderer(this) {
                @Override
                public void onDrawFrame() {
                    super.onDrawFrame();
                    frames++;
                }
            };
        }
    }

    @Test
    public void theWallpaperDraws30FramesASecondWhileVisibleAndSwingsWithTheOffset() {
        android.service.wallpaper.WallpaperService.Engine engine = AppStart.startWallpaper(CountingWallpaper.class);
        AppStart.idle(2);
        // Two idled seconds at 30 frames a second gives 60, with slack from 58 to 63.
        assertTrue("frames: " + frames, frames >= 58 && frames <= 63);

        engine.onVisibilityChanged(false);
        int shown = frames;
        AppStart.idle(2);
        // While hidden, no frame may be drawn.
        assertEquals(shown, frames);

        // The 0.25 x offset must move sway.x past 5 once drawing resumes.
        engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
        engine.onVisibilityChanged(true);
        AppStart.idle(1);
        assertTrue(frames > shown && renderer.sway.x > 5);
        engine.onDestroy();
    }

    @Test
    public void theDreamDrawsTheSamePicture() throws Exception {
        DreamService dream = AppStart.attachDream();
        AppStart.showSurface(AppStart.dreamSurface(dream));
        AppStart.idle(1);
        dream.onDreamingStopped();
        assertTrue(ShadowLog.getLogsForTag("engine30").stream().anyMatch(l -> l.msg.equals("MeshManager reading flag")));
        // One idled second should end near 30 frames.
        assertTrue(ShadowLog.getLogsForTag("engine30").stream().anyMatch(l -> l.msg.matches("RenderLoop hidden after (29|30|31) frames")));
    }
}
