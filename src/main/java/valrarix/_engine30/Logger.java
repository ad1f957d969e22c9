/*
 * Sends debug, info and error messages to Android's log under the tag engine30, so one log filter
 * shows all of the engine's output.
 */
package valrarix._engine30;

import android.util.Log;

/**
 * The engine's log, under one tag.
 */
public class Logger {
    private static final String TAG = "engine30";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
