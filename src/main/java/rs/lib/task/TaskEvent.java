/*
 * Event passed to doFinish and to the onFinishSignal listeners, carrying the task that finished.
 */
package rs.lib.task;

import rs.lib.event.Event;

public class TaskEvent extends Event {
    private final Task task;

    public TaskEvent(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
