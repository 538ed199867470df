/*
 * The constructor starts a HandlerThread named "gl" and wraps its looper in the ThreadController
 * through which work for this renderer is posted. setSize stores a new width and height and
 * dispatches onResize only when either value changed, so repeated calls with the same size are
 * silent. dispose marks the renderer disposed and asks the thread to quit.
 */
package rs.lib.render;

import android.os.HandlerThread;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.gl.Container;
import rs.lib.gl.Stage;
import rs.lib.thread.ThreadController;

/**
 * Stand-in for the GL renderer: it runs its GL thread and holds the display tree with the stage
 * as root and the view size, but draws nothing.
 */
public class Renderer {
    public final Stage stage = new Stage();
    /**
     * Dispatched on the thread that sets a new size.
     */
    public final Signal onResize = new Signal();
    private final HandlerThread glThread;
    private final ThreadController threadController;
    private int width;
    private int height;
    /**
     * Volatile so that isDisposed sees the flag from any thread.
     */
    private volatile boolean disposed;

    public Renderer() {
        glThread = new HandlerThread("gl");
        glThread.start();
        threadController = new ThreadController(glThread.getLooper());
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    public Container getRoot() {
        return stage;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        if (this.width == width && this.height == height) return;
        this.width = width;
        this.height = height;
        onResize.dispatch(new Event());
    }

    /**
     * Stops the GL thread once the work posted to it has run.
     */
    public void dispose() {
        disposed = true;
        glThread.quitSafely();
    }

    public boolean isDisposed() {
        return disposed;
    }
}
