/*
 * Creates the renderer and the main screen together from the app context and owns the renderer's
 * lifetime. dispose() releases the renderer and leaves the screen to its users.
 */
package yo.app.view;

import rs.lib.render.Renderer;

import yo.app.AppContext;
import yo.app.view.screen.MainScreen;

/**
 * The main screen's view: the renderer (own GL thread, draws nothing in this build) and the screen
 * shown in its place.
 */
public class AppView {
    public MainScreen screen;
    private final Renderer renderer;

    public AppView(AppContext app) {
        renderer = new Renderer();
        screen = new MainScreen(app.getActivity());
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void dispose() {
        renderer.dispose();
    }
}
