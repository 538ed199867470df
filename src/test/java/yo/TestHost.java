/*
 * Application used by the app-level tests. Before Host's own startup it makes sure one server is
 * running for the whole JVM, clears Picasso's singleton, and writes that server's URL into the
 * server settings preferences. Static helpers let tests pump the main looper until a condition
 * holds and observe when a task's finish signal has been dispatched.
 */
package yo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import rs.lib.task.Task;
import yo.host.Host;
import yo.stub.server.StandInServer;

/**
 * The app with the server stand-in running and the server setting pointing at it.
 */
public class TestHost extends Host {
    /**
     * Static, so it survives the new application instance created for each test; it is started
     * once per JVM and is never stopped here.
     */
    public static StandInServer server;

    @Override
    public void onCreate() {
        try {
            if (server == null) server = StandInServer.start(new File("stubs/server/locations.json"), new File("target/stand-in-files"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        resetPicasso();
        // commit() stores the value synchronously, so the setting is in place before Host.onCreate
        // runs.
        getSharedPreferences("server_settings", 0).edit().putString("server_url", server.getUrl()).commit();
        super.onCreate();
    }

    /**
     * The test JVM starts the app once per test; Picasso allows one singleton per JVM.
     */
    private static void resetPicasso() {
        try {
            java.lang.reflect.Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            // Clears the static field so the next application instance can set up its own Picasso.
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass first runs the work posted to the main thread, which is how results from
            // other threads arrive. The condition is checked after that, so waitFor(() -> true) is
            // a single idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition met on the last pass
            // still passes.
            if (System.currentTimeMillis() > end) fail("condition not met in 10 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Holds once the task's finish signal has been dispatched, after doFinish, as the app hears it;
     * safe to read from another thread. Take it before the task starts or is retried.
     */
    public static BooleanSupplier finishSignalled(Task task) {
        AtomicBoolean finished = new AtomicBoolean();
        // An AtomicBoolean lets a test thread read a flag that the finish dispatch sets.
        task.onFinishSignal.add(e -> finished.set(true));
        return finished::get;
    }
}
