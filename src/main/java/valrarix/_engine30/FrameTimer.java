/*
 * Records the uptime at each update, so each update gives the seconds since the previous one.
 * reset makes the next delta count from now, so a pause is not reported as one long frame.
 */
package valrarix._engine30;

import android.os.SystemClock;

/**
 * Measures the time between frames.
 */
public class FrameTimer {
    /** Seconds between the last two updates, or since the reset before it. */
    public float deltaTime;
    private long last = SystemClock.uptimeMillis();

    public void update() {
        long now = SystemClock.uptimeMillis();
        deltaTime = (now - last) / 1000f;
        last = now;
    }

    public void reset() {
        last = SystemClock.uptimeMillis();
        deltaTime = 0;
    }
}
