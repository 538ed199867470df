/*
 * Wraps a Handler for one looper: post queues the runnable to run later on that looper's thread,
 * and getThread returns that thread.
 */
package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on one looper thread.
 */
public class ThreadController {
    private final Handler handler;

    public ThreadController(Looper looper) {
        handler = new Handler(looper);
    }

    public Thread getThread() {
        return handler.getLooper().getThread();
    }

    /**
     * Runs the runnable later on this thread.
     */
    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
