/*
 * Keeps a volatile flag, so a request made on one thread is seen by isSleeping() on any other
 * thread without locking.
 */
package yo.app.view;

/**
 * Puts the view to sleep and wakes it up; called on the GL thread (AdController.sleep/wakeUp).
 * While asleep the view is not rendered.
 */
public class AppViewController {
    private volatile boolean sleeping;

    public void requestSleep() {
        sleeping = true;
    }

    public void requestWakeUp() {
        sleeping = false;
    }

    public boolean isSleeping() {
        return sleeping;
    }
}
