/*
 * Base of the task framework: start() runs doInit then doStart, and the work ends by calling
 * finish(), errorFinish() or cancel(). finish() is guarded so only its first call takes effect. It
 * runs doFinish, dispatches onFinishSignal with a TaskEvent, then reports to the parent
 * CompositeTask or marks a root task counted. retry() reopens a task that finished with an error
 * and hands control to doRetry.
 */
package rs.lib.task;

import rs.lib.RsDebug;
import rs.lib.RsError;
import rs.lib.event.Signal;

/**
 * A unit of work that finishes once: successfully, with an error, or cancelled. doFinish runs
 * before the onFinishSignal listeners; a parent composite hears of the finish after them.
 */
public class Task {
    public Signal onFinishSignal = new Signal();
    public boolean userCanRetryAfterError;
    /**
     * Captured only when RsDebug.beta is set, to record where the task was created.
     */
    public Throwable constructionStack;
    protected RsError myError;
    /**
     * Set by CompositeTask.add; null for a root task.
     */
    CompositeTask parent;
    /**
     * Never reset, so start() runs at most once per task, even after retry.
     */
    boolean started;
    private volatile boolean finished;
    /**
     * Set once doFinish and the listeners have run and the parent, if any, has taken the finish
     * without an error; only then does a parent count the task done.
     */
    volatile boolean countedDone;
    private boolean cancelled;
    private String name;
    private String label;

    public Task() {
        if (RsDebug.beta) constructionStack = new Throwable("construction");
    }

    public void start() {
        if (started) return;
        started = true;
        doInit();
        // doInit may already have finished the task, e.g. with an error; doStart is then skipped.
        if (finished) return;
        doStart();
    }

    protected void doInit() {
    }

    /**
     * Begins the work, which ends with finish(), errorFinish() or cancel().
     */
    protected void doStart() {
    }

    protected void finish() {
        // The flag is tested and set under the lock, so when finishes race, the rest of this
        // method runs only once.
        synchronized (this) {
            if (finished) return;
            finished = true;
        }
        TaskEvent event = new TaskEvent(this);
        doFinish(event);
        onFinishSignal.dispatch(event);
        if (parent != null) parent.childFinished(this);
        else countedDone = true;
    }

    protected void doFinish(TaskEvent event) {
    }

    public void errorFinish(RsError error) {
        if (finished) return;
        myError = error;
        // The error is stored before finish, so doFinish, the listeners and the parent all see it.
        finish();
    }

    public void cancel() {
        if (finished) return;
        // Set before doCancel, so code reacting to a nested finish during doCancel already sees
        // the task as cancelled.
        cancelled = true;
        doCancel();
        finish();
    }

    protected void doCancel() {
    }

    /**
     * Runs a task that finished with an error again, when the user may retry it.
     */
    public void retry(boolean withTimeout) {
        // Throws IllegalStateException when retries are not allowed, when the task is still
        // running, or when it finished without an error.
        if (!userCanRetryAfterError || !finished || myError == null) throw new IllegalStateException("retry impossible, " + this);
        // Both flags are reset so that finish() and the parent's count work again.
        finished = false;
        countedDone = false;
        doRetry(withTimeout);
    }

    protected void doRetry(boolean withTimeout) {
        // The default retry clears the error and runs doStart again; doInit is not repeated.
        myError = null;
        doStart();
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isRunning() {
        return started && !finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isSuccess() {
        return finished && !cancelled && myError == null;
    }

    public RsError getError() {
        return myError;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + " name=" + name + ", label=" + label + ", finished=" + finished + ", cancelled=" + cancelled + ", error=" + myError + "]";
    }
}
