/*
 * Keeps the app context given at construction and clears it in dispose(); the panel does no other
 * work with it.
 */
package yo.app.activity.panel;

import yo.app.AppContext;

/**
 * The main screen's menu panel, created by AdController on first use. Its content is drawn by the
 * renderer, which draws nothing in this build, so the panel only keeps its context.
 */
public class MenuPanel {
    private AppContext app;

    public MenuPanel(AppContext app) {
        this.app = app;
    }

    public void dispose() {
        app = null;
    }
}
