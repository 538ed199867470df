/*
 * Task with no work of its own: it finishes only when its owner calls done(), and later calls are
 * ignored.
 */
package rs.lib.task;

/**
 * Finishes when its owner calls done().
 */
public class ManualTask extends Task {
    public void done() {
        finish();
    }
}
