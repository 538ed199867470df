/*
 * Builds the main screen's objects in a fixed order. The view comes first, because the GL thread
 * controller is taken from its renderer. The AdController follows, is started at once, and gets a
 * banner controller only when the ads model is enabled. dispose tears down the ad controller
 * before the view.
 */
package yo.app;

import android.app.Activity;

import rs.lib.thread.ThreadController;

import yo.app.activity.MainFragment;
import yo.app.controller.AdController;
import yo.app.view.AppView;
import yo.app.view.AppViewController;
import yo.host.Host;

/**
 * The context of the main screen: its view (renderer and screen), the GL thread, the view's
 * sleep/wake control and the AdController, which it starts. Lives as long as the fragment's view.
 */
public class AppContext {
    /**
     * Static flag, false until set.
     */
    public static boolean debugMode;

    public ThreadController glThreadController;
    private final MainFragment fragment;
    private final AppView view;
    private final AppViewController viewController = new AppViewController();
    private final AdController adController;

    public AppContext(MainFragment fragment) {
        this.fragment = fragment;
        view = new AppView(this);
        glThreadController = view.getRenderer().getThreadController();
        adController = new AdController(this);
        adController.start();
        if (Host.getInstance().getModel().getAdsModel().isEnabled()) {
            adController.startBannerController();
        }
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    public AppView getView() {
        return view;
    }

    public AppViewController getViewController() {
        return viewController;
    }

    public AdController getAdController() {
        return adController;
    }

    public void dispose() {
        adController.dispose();
        view.dispose();
    }
}
