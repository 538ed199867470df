/*
 * Repeating delay timer over a Handler. start() binds to the current looper, or the main looper,
 * and posts the tick runnable. Each tick counts itself, dispatches onTick, then reposts until
 * repeatCount is reached or stop() is called.
 */
package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

import rs.lib.event.Signal;

/**
 * Ticks on the thread that started it: after each delay, repeatCount times (0 = until stopped).
 */
public class Timer {
    public Signal onTick = new Signal();
    private final long delayMs;
    private final int repeatCount;
    private Handler handler;
    private int count;
    private boolean running;

    private final Runnable tick = new Runnable() {
        public void run() {
            if (!running) return;
            count++;
            onTick.dispatch(null);
            // A listener may have called stop(); checking again prevents the repost.
            if (!running) return;
            // Example: repeatCount 3 gives ticks after one, two and three delays, then the timer
            // stops.
            if (repeatCount != 0 && count >= repeatCount) running = false;
            else handler.postDelayed(this, delayMs);
        }
    };

    public Timer(long delayMs, int repeatCount) {
        this.delayMs = delayMs;
        this.repeatCount = repeatCount;
    }

    public void start() {
        if (running) return;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        running = true;
        count = 0;
        handler.postDelayed(tick, delayMs);
    }

    public void stop() {
        running = false;
        // Removes any pending tick; handler is null before the first start.
        if (handler != null) handler.removeCallbacks(tick);
    }
}
