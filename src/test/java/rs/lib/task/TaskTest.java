/*
 * Exercises the task lifecycle on Robolectric's main looper. The cases are: doFinish running
 * before finish listeners, CompositeTask waiting for children added while it runs, a child's error
 * or a parent's cancel passing between composite and child, retry after an error, WorkerTask's
 * thread handoff, and ThreadTask copying the result of a task it builds. ManualTask is finished by
 * hand through done and errorFinish, so each step's effect can be asserted right after it.
 */
package rs.lib.task;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.RsError;
import rs.lib.thread.ThreadController;
import yo.TestHost;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskTest {
    /**
     * JUnit makes a new instance for each test method, so this log starts empty in every test.
     */
    private final List<String> log = new ArrayList<>();
    private final RsError error = new RsError("e", "failed");

    @Test
    public void doFinishRunsBeforeListeners() {
        Task task = new Task() {
            protected void doStart() { finish(); }
            // Logs isSuccess from inside doFinish, so "doFinish true" shows the result is already
            // set before doFinish runs.
            protected void doFinish(TaskEvent e) { log.add("doFinish " + isSuccess()); }
        };
        task.onFinishSignal.add(e -> log.add("listener"));
        task.start();
        assertEquals(List.of("doFinish true", "listener"), log);
    }

    @Test
    public void compositeWaitsForChildrenAddedByListeners() {
        CompositeTask composite = new CompositeTask();
        ManualTask first = new ManualTask();
        ManualTask second = new ManualTask();
        composite.add(first);
        // The second child is added from the first child's finish listener, so the composite must
        // not conclude that all its children are done at that moment.
        first.onFinishSignal.add(e -> composite.add(second));
        composite.start();
        first.done();
        assertTrue(second.isRunning());
        assertFalse(composite.isFinished());
        second.done();
        assertTrue(composite.isSuccess());
    }

    @Test
    public void childErrorAndCancel() {
        CompositeTask composite = new CompositeTask();
        ManualTask child = new ManualTask();
        composite.add(child);
        composite.start();
        child.errorFinish(error);
        // assertSame checks that the composite passes on the child's own error object, not a copy
        // or wrapper.
        assertSame(error, composite.getError());
        assertFalse(composite.isSuccess());

        composite = new CompositeTask();
        child = new ManualTask();
        composite.add(child);
        composite.start();
        // Cancelling the parent must cancel the running child and finish the parent as cancelled,
        // not as successful.
        composite.cancel();
        assertTrue(child.isCancelled());
        assertTrue(composite.isFinished() && composite.isCancelled() && !composite.isSuccess());
    }

    @Test
    public void retryAfterError() {
        Task task = new Task() {
            protected void doStart() {
                log.add("run");
                // The first run logs one entry and fails; the retry logs a second entry and
                // succeeds, so log.size() is 2 at the end.
                if (log.size() == 1) errorFinish(error); else finish();
            }
        };
        // The flag is set before start, and the retry below expects the task to run doStart again.
        task.userCanRetryAfterError = true;
        task.start();
        assertSame(error, task.getError());
        task.retry(false);
        assertTrue(task.isSuccess());
        assertEquals(2, log.size());
    }

    @Test
    public void workerRunsOffMainThreadAndFinishesOnIt() {
        Thread main = Thread.currentThread();
        WorkerTask<Object> task = new WorkerTask<Object>() {
            protected void doRun() throws Exception {
                // Only wrong-thread events are logged, so the empty log asserted below means doRun
                // ran off the main thread and doFinish ran on it.
                if (Thread.currentThread() == main) log.add("ran on main");
                throw new Exception("boom");
            }
            protected void doFinish(TaskEvent e) { if (Thread.currentThread() != main) log.add("finished off main"); }
        };
        task.start();
        // doRun runs on another thread and the finish comes back through the main looper, so the
        // test has to pump it until the task finishes.
        TestHost.waitFor(task::isFinished);
        assertNotNull(task.getError());
        assertEquals(List.of(), log);
    }

    @Test
    public void threadTaskMirrorsBuiltTask() {
        // The builder creates the task, which fails at once; ThreadTask must end with that same
        // error object.
        ThreadTask task = new ThreadTask(new ThreadController(Looper.getMainLooper()), () -> new Task() {
            protected void doStart() { errorFinish(error); }
        });
        task.start();
        TestHost.waitFor(task::isFinished);
        assertSame(error, task.getError());
    }
}
