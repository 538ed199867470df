/*
 * Every method, including the constructor, has an empty body and the class keeps no state. Any
 * call order, even show() before start() or calls after dispose(), has no effect.
 */
package yo.app.view.ads;

import yo.app.AppContext;

/**
 * The main screen's banner at the ad network's edge, reached by AdController through reflection
 * (keep its constructor and methods public). The network is not part of this build: no banner is
 * ever loaded or shown.
 */
public class BannerController {

    public BannerController(AppContext app) {
    }

    public void start() {
    }

    public void show() {
    }

    public void hide() {
    }

    public void dispose() {
    }
}
