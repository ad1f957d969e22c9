/*
 * Plays the system's side of the app's lifecycle and prints what happens. start runs the wallpaper
 * engine through create, surface, visibility, a swipe and teardown. It then attaches the dream and
 * gives its SurfaceView a surface, and finally opens both info screens and prints their text. Each
 * static helper drives one piece. idle advances the main looper's clock so posted frames run,
 * startWallpaper and attachDream make the system's callbacks in order, and screenText reads a
 * screen back as text.
 */
package valrarix.flag_free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * The app's start on this host: Robolectric stands in for Android and this class does the system's
 * part. It shows the wallpaper and the dream for a few seconds each, and opens both screens, with
 * the engine's log printed. Left out of the plain test run; run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Log output goes to stdout so the engine's lines appear between the section headers.
        ShadowLog.stream = System.out;

        System.out.println("== Live wallpaper, 1080x1920");
        android.service.wallpaper.WallpaperService.Engine engine = startWallpaper(WallpaperService.class);
        idle(3);
        // xOffset 1 with a step of 0.25 is a swipe to the last of five home pages.
        engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
        idle(1);
        // Hide, drop the surface, then destroy the engine.
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onDestroy();

        System.out.println("== DayDream");
        DreamService dream = attachDream();
        showSurface(dreamSurface(dream));
        idle(3);
        // The dream is stopped without a surface teardown.
        dream.onDreamingStopped();

        System.out.println("== " + screenText(HowToActivity.class));
        System.out.println("== " + screenText(UpsellActivity.class));
    }

    static void idle(int seconds) {
        // Runs every task due within that span of simulated time, including frames posted with
        // delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Starts the wallpaper as the system does: the service, its engine, a 1080x1920 surface, shown.
     */
    static android.service.wallpaper.WallpaperService.Engine startWallpaper(Class<? extends WallpaperService> type) {
        WallpaperService service = Robolectric.setupService(type);
        android.service.wallpaper.WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
        // Visibility comes last, after the surface has its size.
        engine.onVisibilityChanged(true);
        return engine;
    }

    /**
     * Attaches the dream as the system does: a dream manager, attach, then the DreamActivity that
     * it asks for.
     */
    static DreamService attachDream() throws Exception {
        DreamService dream = Robolectric.setupService(DreamService.class);
        Intent[] started = new Intent[1];
        // A dynamic IDreamManager that records the intent given to startDreamActivity. It returns
        // a new Binder for asBinder, false for boolean methods and null for every other method.
        IDreamManager manager = (IDreamManager) Proxy.newProxyInstance(IDreamManager.class.getClassLoader(),
                new Class<?>[] {IDreamManager.class}, (proxy, m, args) -> {
                    if (m.getName().equals("startDreamActivity"))
                        started[0] = (Intent) args[0];
                    if (m.getName().equals("asBinder"))
                        return new Binder();
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        // The framework DreamService keeps its manager in a private field; reflection sets it so
        // attach calls the proxy.
        Field field = android.service.dreams.DreamService.class.getDeclaredField("mDreamManager");
        field.setAccessible(true);
        field.set(dream, manager);
        IDreamService service = IDreamService.Stub.asInterface(
                dream.onBind(new Intent(android.service.dreams.DreamService.SERVICE_INTERFACE)));
        // attach with a fresh token and a result callback that ignores the result.
        service.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle b) {
            }
        });
        // Runs the work attach posted, so started[0] holds the intent before the activity is
        // built.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(DreamActivity.class, started[0]).setup();
        // Idles again so anything the new activity posted runs before the dream is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return dream;
    }

    static SurfaceView dreamSurface(DreamService dream) {
        // The dream's content view must hold the SurfaceView as its first child; anything else
        // fails the cast.
        return (SurfaceView) ((ViewGroup) dream.getWindow().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The host's part for a SurfaceView: its surface is made, 1080x1920.
     */
    static void showSurface(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // Every callback registered on the view's holder is told the surface was created, then
        // sized.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
        }
    }

    /**
     * Opens the screen and gives its text and its button's word.
     */
    static String screenText(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Title, then the info text, then the button label in brackets.
        return activity.getTitle() + ":\n" + ((TextView) activity.findViewById(R.id.info_text)).getText()
                + "\n[" + ((TextView) activity.findViewById(R.id.store_button)).getText() + "]";
    }
}
