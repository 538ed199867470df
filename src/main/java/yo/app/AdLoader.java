/*
 * Ad-loader interface whose load always fails. The loading flag blocks repeated loads until the
 * posted runnable clears it and dispatches onLoadError.
 */
package yo.app;

import rs.lib.AppRuntime;
import rs.lib.event.Signal;

import yo.host.Host;

/**
 * The app's rewarded-video loader at the ad network's edge. The network is not part of this build:
 * load() ends in onLoadError (posted on the main thread), nothing is ever loaded or shown and no
 * reward is given.
 */
public class AdLoader {
    public Signal onRewarded = new Signal();
    public Signal onLoaded = new Signal();
    public Signal onLoadError = new Signal();
    private boolean loading;

    /**
     * The host argument is not kept.
     */
    public AdLoader(Host host) {
    }

    public void load() {
        // A load requested while one is pending is ignored, so each pending load dispatches one
        // error.
        if (loading) return;
        loading = true;
        AppRuntime.get().mainThreadController.post(new Runnable() {
            public void run() {
                loading = false;
                onLoadError.dispatch(null);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    public void show() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
