/*
 * Wraps a task that must be built and started on another thread. doStart posts the build to the
 * ThreadController. The built task's outcome is then copied onto this task as a cancel, an error
 * or a success.
 */
package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.ThreadController;

/**
 * Builds a task on the given thread and runs it there; finishes as the built task does.
 */
public class ThreadTask extends Task {
    private final ThreadController controller;
    private final TaskBuilder builder;
    private Task task;

    public ThreadTask(ThreadController controller, TaskBuilder builder) {
        this.controller = controller;
        this.builder = builder;
    }

    @Override
    protected void doStart() {
        controller.post(new Runnable() {
            public void run() {
                // Cancelled before the posted runnable ran, so nothing is built.
                if (isFinished()) return;
                task = builder.build();
                task.onFinishSignal.add(new EventListener() {
                    public void onEvent(Event e) {
                        // When this task's cancel() caused the inner cancel, this nested cancel()
                        // finishes this task, and the outer finish() then returns at once.
                        if (task.isCancelled()) cancel();
                        else if (task.getError() != null) errorFinish(task.getError());
                        else finish();
                    }
                });
                task.start();
            }
        });
    }

    @Override
    protected void doCancel() {
        if (task != null) task.cancel();
    }
}
