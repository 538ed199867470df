/*
 * Groups child tasks into one task that finishes once every child has finished cleanly. start()
 * raises initializing around the base start, so children added in doInit are only queued; doStart
 * then starts them and checks for completion. Each child's finish calls back into childFinished.
 * That call either turns the child's error into this task's error, or marks the child counted,
 * starts successive children it unblocked and finishes once all are counted.
 */
package rs.lib.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs its children and finishes when each has finished and its listeners have run. Children
 * added in doInit start after it; children added later start at once. A child's error becomes
 * this task's error.
 */
public class CompositeTask extends Task {
    /**
     * Copy-on-write lists iterate over a snapshot, so children can be added or removed while a
     * loop over them runs.
     */
    private final List<Task> children = new CopyOnWriteArrayList<>();
    private final List<Task> successive = new CopyOnWriteArrayList<>();
    private boolean initializing;

    public void add(Task task) {
        add(task, false, null);
    }

    /**
     * In the "successive" mode a child starts only after the successive children added before it
     * have finished.
     */
    public void add(Task task, boolean unused, String mode) {
        task.parent = this;
        synchronized (children) {
            children.add(task);
        }
        // A null mode or any other text adds the child without ordering.
        if ("successive".equals(mode)) successive.add(task);
        // Before start, or while doInit runs, the child waits for startChildren.
        if (isRunning() && !initializing) startChild(task);
    }

    @Override
    public void start() {
        initializing = true;
        super.start();
        initializing = false;
    }

    @Override
    protected void doStart() {
        initializing = false;
        startChildren();
        // With no children, this finishes at once.
        checkDone();
    }

    @Override
    protected void doRetry(boolean withTimeout) {
        myError = null;
        startChildren();
        checkDone();
    }

    /**
     * The children whose error ended the last run are left out of the next.
     */
    @Override
    public void retry(boolean withTimeout) {
        for (Task child : children) {
            // Removing inside this loop is allowed because the loop walks a snapshot of the list.
            if (child.getError() != null && !child.isCancelled()) children.remove(child);
        }
        super.retry(withTimeout);
    }

    @Override
    protected void doCancel() {
        for (Task child : children) child.cancel();
    }

    private void startChildren() {
        for (Task child : children) startChild(child);
    }

    private void startChild(Task task) {
        // Started children are skipped, as is everything once the composite has finished, so
        // startChildren can be called repeatedly.
        if (task.started || isFinished()) return;
        if (successive.contains(task)) {
            // Example: with successive A, B and C, C starts only when A and B are finished; the
            // loop stops on reaching C itself.
            for (Task t : successive) {
                if (t == task) break;
                if (!t.isFinished()) return;
            }
        }
        task.start();
    }

    void childFinished(Task child) {
        // A cancelled child's error does not fail the composite; that child counts like a clean
        // finish.
        if (child.getError() != null && !child.isCancelled()) {
            errorFinish(child.getError());
            return;
        }
        child.countedDone = true;
        // An earlier child's error may already have finished this task.
        if (isFinished()) return;
        startChildren();
        checkDone();
    }

    private void checkDone() {
        if (!isRunning() || initializing) return;
        // A child counts once its finish has reached childFinished, after its listeners, without an
        // error. Under the lock that add takes, the scan sees every child that they added.
        synchronized (children) {
            for (Task child : children) {
                if (!child.countedDone) return;
            }
        }
        finish();
    }
}
