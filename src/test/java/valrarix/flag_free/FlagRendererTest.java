/*
 * Drives FlagRenderer through a real RenderLoop on a landscape surface under Robolectric,
 * advancing the main looper to run frames. setUp gives Assets the context, wires the renderer into
 * the loop, sizes the surface 1920x1080 and shows it. The tests change preferences, swipe, rotate,
 * hide or release the loop. They then check the renderer's fields, its cloth positions, counted
 * log lines or framebuffer binds. Preference edits go through the WallpaperPrefs file the renderer
 * reads.
 */
package valrarix.flag_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;

import java.nio.FloatBuffer;
import java.time.Duration;

import valrarix._engine30.Assets;
import valrarix._engine30.RenderLoop;

@RunWith(RobolectricTestRunner.class)
public class FlagRendererTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
    private final SurfaceHolder holder = new SurfaceView(context).getHolder();
    private FlagRenderer renderer;
    private RenderLoop loop;

    @Before
    public void setUp() {
        Assets.setContext(context);
        renderer = new FlagRenderer(context);
        loop = new RenderLoop(renderer);
        // Width above height, so the renderer starts in landscape.
        loop.surfaceChanged(holder, 0, 1920, 1080);
        loop.setVisible(true);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static long logged(String message) {
        // Counts log lines under the engine30 tag whose message matches exactly.
        return ShadowLog.getLogsForTag("engine30").stream().filter(l -> l.msg.equals(message)).count();
    }

    @Test
    public void loadsOnceAndWavesTheFlagFromThePole() {
        idle(2000);
        // Two seconds of frames still upload the texture and read the mesh exactly once.
        assertEquals(1, logged("TextureManager loaded flag_usa 32x16"));
        assertEquals(1, logged("MeshManager reading flag"));

        FloatBuffer p = renderer.cloth.getPositions();
        // Vertex 0 stays pinned at the pole top, (0, 0, 3).
        assertArrayEquals(new float[] {0, 0, 3}, new float[] {p.get(0), p.get(1), p.get(2)}, 0);
        int last = 199 * 3; // the free corner, at rest (5, 0, 0.5)
        assertTrue(p.get(last + 2) < 0.4f); // gravity pulls it down
        assertTrue(Math.abs(p.get(last + 1)) > 0.05f); // the wind ripples it out of the flag's plane
        // No NaN or infinity anywhere in the cloth.
        for (int i = 0; i < p.capacity(); i++)
            assertTrue(Float.isFinite(p.get(i)));
    }

    @Test
    public void theCameraEasesTowardsTheSwipeFasterWithAHigherCameraSpeed() {
        renderer.onOffsetChanged(1, 0); // landscape: 45 degrees, x towards 14.1
        float[] reached = new float[2];
        String[] speeds = {"1", "3"};
        for (int i = 0; i < 2; i++) {
            prefs.edit().putString("pref_cameraspeed", speeds[i]).commit();
            // Each speed starts from the same sway, so the distances covered in 300 ms compare
            // directly.
            renderer.sway.set(0, -20, 0);
            idle(300);
            reached[i] = renderer.sway.x;
        }
        // The target is 20 * sin 45° ≈ 14.14. Both speeds must move, speed 3 further, and neither
        // may pass the target.
        assertTrue(reached[0] > 1 && reached[1] > reached[0] && reached[1] < 14.2f);
    }

    @Test
    public void preferenceChangesAreReadAtOnceAndReloadedOnTheNextFrame() {
        idle(100);
        // Six preferences change in one commit, and the asserts below run before any frame.
        prefs.edit().putBoolean("pref_usecustomflag", true).putString("pref_customflag", "no_such_flag")
                .putString("pref_flag", "ole1").putString("pref_blend", "envmap")
                .putString("pref_background", "bg_dusk").putString("pref_windspeed", "5").commit();
        assertEquals("ole1", renderer.flagName); // the custom flag has no texture
        assertEquals("pole1", renderer.flagOverride); // "p" + the flag's name has one
        assertEquals("envmap", renderer.blendName);
        assertEquals("bg_dusk_nomip", renderer.backgroundName);
        assertEquals(1.5f, renderer.windSpeed, 1e-6f);
        // The new names are taken at once, but the reload waits for a frame.
        assertTrue(renderer.needsReload);
        idle(100);
        // The next 100 ms of frames carry out the reload.
        assertFalse(renderer.needsReload);

        // A custom flag with a texture replaces the listed flag, and a custom background replaces
        // the named one.
        prefs.edit().putString("pref_customflag", "blank_flag")
                .putBoolean("pref_usecustombg", true).putString("pref_custombg", "envmap").commit();
        assertEquals("blank_flag", renderer.flagName);
        assertEquals("envmap", renderer.backgroundName);
    }

    @Test
    public void turningToPortraitMovesTheCameraToItsTargetAtOnce() {
        renderer.onOffsetChanged(1, 0);
        idle(200);
        assertFalse(renderer.isPortrait());
        loop.surfaceChanged(holder, 0, 1080, 1920);
        // Within 40 ms sway.x must already sit at the portrait target, 20 * sin 20° ≈ 6.84, rather
        // than easing towards it.
        idle(40);
        assertTrue(renderer.isPortrait());
        // portrait swings 20 degrees either way
        assertEquals(20 * Math.sin(Math.toRadians(20)), renderer.sway.x, 1e-4);
    }

    @Test
    public void showingAgainRestartsTheTimer() {
        idle(500);
        // setVisible(false) removes the pending frame, so none run during the ten hidden seconds.
        loop.setVisible(false);
        idle(10000);
        // Showing again calls renderer.onResume; the first frame after it must see a deltaTime
        // under 0.1 s, not the ten hidden seconds.
        loop.setVisible(true);
        idle(1);
        assertTrue(renderer.timer.deltaTime < 0.1f);
    }

    @Implements(GLES20.class)
    public static class CountingGLES20 extends ShadowGLES20 {
        /**
         * Static and never reset, so the test compares the count before and after.
         */
        static int targetDraws;

        @Implementation
        protected static void glBindFramebuffer(int target, int framebuffer) {
            if (framebuffer != 0)
                targetDraws++;
        }
    }

    @Test
    @Config(shadows = CountingGLES20.class)
    public void aNewContextBlendsTheFlagIntoItsNewRenderTargetAgain() {
        idle(100);
        // Destroys the surface and the context, and the renderer's GL objects go with the context.
        loop.release();
        int before = CountingGLES20.targetDraws;
        // eglContext is null now, so this builds a new context and calls onSurfaceCreated again.
        loop.surfaceChanged(holder, 0, 1920, 1080);
        idle(100);
        assertEquals(before + 2, CountingGLES20.targetDraws); // the new target made, then drawn into
    }
}
