/*
 * Holds a static initialize hook that readFlagPref calls on every flag read; its body is empty.
 */
package valrarix.flag_free;

import android.content.Context;

/**
 * Static hook for app-wide initialization; does nothing in this build.
 */
public class WallpaperHelper {
    public static void initialize(Context context){
    }
}
