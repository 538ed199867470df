/*
 * Holds no state and every body is empty, so calls in any order, including after dispose(), change
 * nothing.
 */
package yo.app.view.ads;

import yo.app.AppContext;

/**
 * The main screen's interstitial at the ad network's edge. The network is not part of this build:
 * start() loads nothing, so requestShow() never shows an ad.
 */
public class InterstitialController {

    public InterstitialController(AppContext app) {
    }

    public void start() {
    }

    public void requestShow() {
    }

    public void dispose() {
    }
}
