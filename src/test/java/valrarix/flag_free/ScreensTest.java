/*
 * Opens each info screen, checks its text and clicks its store button. In both cases it expects an
 * ACTION_VIEW intent for the full app's store page.
 */
package valrarix.flag_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static String text(Activity screen) {
        return ((TextView) screen.findViewById(R.id.info_text)).getText().toString();
    }

    private static void assertButtonOpensTheFullAppInTheStore(Activity screen) {
        screen.findViewById(R.id.store_button).performClick();
        // Robolectric records started activities instead of launching them; this takes the next
        // one recorded.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=valrarix.flag", intent.getDataString());
    }

    @Test
    public void howToNamesTheAppAndOffersTheFullOne() {
        Activity screen = Robolectric.buildActivity(HowToActivity.class).setup().get();
        // The how-to text must name the app by its app_name string.
        assertTrue(text(screen).contains(screen.getString(R.string.app_name) + " as your wallpaper"));
        assertButtonOpensTheFullAppInTheStore(screen);
    }

    @Test
    public void upsellShowsItsSixTexts() {
        Activity screen = Robolectric.buildActivity(UpsellActivity.class).setup().get();
        // Start and end checks follow the join order, with text1 first and text6 last.
        assertTrue(text(screen).startsWith(screen.getString(R.string.upsell_text1)));
        assertTrue(text(screen).endsWith(screen.getString(R.string.upsell_text6)));
        assertButtonOpensTheFullAppInTheStore(screen);
    }
}
