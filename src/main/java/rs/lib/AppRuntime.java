/*
 * Holds one process-wide runtime that init() creates from the Application, and get() returns null
 * until then. init must run first, on the main thread, because the constructor captures the
 * calling thread's Looper as the main thread controller. init also fills DeviceInfo from the same
 * application. getHandler starts a single background HandlerThread the first time it is asked for
 * one.
 */
package rs.lib;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import rs.lib.thread.ThreadController;

/**
 * The library's runtime: the application context, the main thread and a background handler.
 */
public class AppRuntime {
    private static AppRuntime instance;

    public FirebaseAnalytics firebaseAnalytics;
    public Tracker tracker;
    /**
     * The thread that ran init(), the application's main thread.
     */
    public final ThreadController mainThreadController;
    private final Context context;
    private Handler handler;

    private AppRuntime(Context context) {
        this.context = context;
        mainThreadController = new ThreadController(Looper.myLooper());
    }

    /**
     * Calling init again replaces the instance, and with it the main thread controller.
     */
    public static void init(Application app) {
        instance = new AppRuntime(app.getApplicationContext());
        DeviceInfo.init(app);
    }

    public static AppRuntime get() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public AssetManager getAssets() {
        return context.getAssets();
    }

    /**
     * A handler of the background handler thread.
     */
    public synchronized Handler getHandler() {
        // The null check is inside the synchronized method, so concurrent first callers start only
        // one thread.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("rs.lib.handler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
