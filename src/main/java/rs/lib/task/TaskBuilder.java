/*
 * Factory that creates a task on demand; ThreadTask uses it to build its task on the target
 * thread.
 */
package rs.lib.task;

public interface TaskBuilder {
    Task build();
}
