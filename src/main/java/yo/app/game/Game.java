/*
 * Tracks when a game ends and announces it once. end() and cancel() may be called from any thread:
 * the synchronized flag lets only the first call through, and onFinish is posted to the main
 * thread. finish() runs the caller's dispose task directly.
 */
package yo.app.game;

import rs.lib.AppRuntime;
import rs.lib.event.Signal;

/**
 * A game played on the main screen, started by AdController.startGame(). It ends when the player
 * finishes it (end()) or when it is cancelled; onFinish then fires once, on the main thread.
 */
public class Game {
    public Signal onFinish = new Signal();
    private boolean finished;
    private boolean cancelled;

    /**
     * The base game needs no setup; a game with content starts it here.
     */
    public void start() {
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Called on the GL thread when the user leaves the game (back).
     */
    public void cancel() {
        // Set before end() posts onFinish, so main-thread listeners can check isCancelled() to
        // tell a cancel from a normal finish.
        cancelled = true;
        end();
    }

    /**
     * The game is over.
     */
    public void end() {
        synchronized (this) {
            // A second end(), or a cancel() after end(), returns here, so onFinish fires at most
            // once.
            if (finished) return;
            finished = true;
        }
        AppRuntime.get().mainThreadController.post(new Runnable() {
            public void run() {
                onFinish.dispatch(null);
            }
        });
    }

    /**
     * Runs the dispose task, which takes the game off the screen and disposes it.
     */
    public void finish(Runnable disposeTask) {
        disposeTask.run();
    }

    /**
     * The base game holds nothing to release.
     */
    public void dispose() {
    }
}
