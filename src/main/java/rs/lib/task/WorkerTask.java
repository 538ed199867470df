/*
 * Splits a task across two threads. doStart captures the looper of the starting thread, or the
 * main looper when that thread has none. It runs doRun on a new thread named after the task, and
 * posts the outcome back through a Handler.
 */
package rs.lib.task;

import android.os.Handler;
import android.os.Looper;

import rs.lib.RsError;
import rs.lib.util.RsUtil;

/**
 * Runs doRun() on a background thread and finishes on the thread that started it. An exception
 * thrown by doRun() becomes the task's error.
 */
public abstract class WorkerTask<T> extends Task {

    protected abstract void doRun() throws Exception;

    @Override
    protected void doStart() {
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                RsError error = null;
                try {
                    doRun();
                } catch (Exception e) {
                    // Only Exceptions are caught; the message keeps the stack trace without its
                    // causes.
                    error = new RsError("error", RsUtil.stackTraceToString(e));
                }
                final RsError result = error;
                handler.post(new Runnable() {
                    public void run() {
                        // If the task has already finished, e.g. because it was cancelled,
                        // errorFinish and finish do nothing here.
                        if (result != null) errorFinish(result);
                        else finish();
                    }
                });
            }
        }, String.valueOf(getName())).start();
    }
}
