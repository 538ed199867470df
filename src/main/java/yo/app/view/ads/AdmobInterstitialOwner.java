/*
 * Every method has an empty body, so constructing it with the host and calling load() or show() in
 * any order has no effect.
 */
package yo.app.view.ads;

import yo.host.Host;

/**
 * The app-wide interstitial at the ad network's edge. The network is not part of this build: load()
 * loads nothing and show() shows nothing.
 */
public class AdmobInterstitialOwner {

    public AdmobInterstitialOwner(Host host) {
    }

    public void load() {
    }

    public void show() {
    }
}
