/*
 * init() fetches the connectivity manager once. canDownload() answers false until then, and also
 * whenever offline is set or no active network is connected. Both methods are synchronized, so an
 * init() on a worker thread and a later check see the same field.
 */
package yo.host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import rs.lib.AppRuntime;

/**
 * Network helper of the host: tells whether the app may download now.
 */
public class HostHelper {
    /**
     * When set, nothing is downloaded.
     */
    public static boolean offline = false;
    private ConnectivityManager connectivityManager;

    /**
     * May run on a worker thread.
     */
    public synchronized void init() {
        // Repeated init() or start() calls keep the first manager.
        if (connectivityManager != null) return;
        connectivityManager = (ConnectivityManager) AppRuntime.get().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void start() {
        init();
    }

    /**
     * True when not offline and an active network is connected.
     */
    public synchronized boolean canDownload() {
        if (offline || connectivityManager == null) return false;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
