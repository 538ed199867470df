/*
 * Starts MainActivity, waits for the docked MainFragment, and takes the ad controller, main screen
 * and renderer from its AppContext. It then checks, over one lifecycle: the overlay is on the
 * renderer's root, and the screen follows the renderer's size. Starting a game disables the
 * controls and hides the dashboard until the game ends. Back cancels a running game without
 * finishing the activity. Pause and resume toggle the view controller's sleeping state. Destroy
 * disposes the renderer and removes the overlay.
 */
package yo.app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rs.lib.gl.DisplayObject;
import rs.lib.render.Renderer;

import yo.TestHost;
import yo.app.AppContext;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.app.game.Game;
import yo.app.view.screen.MainScreen;

/**
 * The main screen's controller runs with MainFragment's app context.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.class)
public class AdControllerTest {

    @Test
    public void controllerRunsWithTheScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestHost.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.dock) != null);
        AppContext app = ((MainFragment) activity.getFragmentManager().findFragmentById(R.id.dock)).getAppContext();
        AdController adController = app.getAdController();
        MainScreen screen = app.getView().screen;
        Renderer renderer = app.getView().getRenderer();

        // started: the overlay is on the renderer's root, the screen shows the selected location
        assertTrue(hasOverlay(renderer));
        // Non-empty dashboard text shows the selected location has already been shown.
        assertTrue(screen.getDashboard().view.getText().length() > 0);
        // The renderer gets its size later, so the test waits for a positive width before
        // comparing it with the screen's.
        TestHost.waitFor(() -> renderer.getWidth() > 0);
        assertEquals(renderer.getWidth(), screen.getWidth());
        renderer.setSize(320, 200);
        // setSize reaches the screen synchronously, so the new size can be checked without pumping
        // the looper.
        assertEquals(320, screen.getWidth());
        assertEquals(200, screen.getHeight());

        // a game started and finished
        Game game = new Game();
        adController.startGame(game);
        // A single idle lets the posted game start take effect.
        TestHost.waitFor(() -> true);
        assertSame(game, screen.getGame());
        assertFalse(screen.getControls().isEnabled());
        assertEquals(View.GONE, screen.getDashboard().view.getVisibility());
        game.end();
        TestHost.waitFor(() -> adController.getGame() == null);
        assertNull(screen.getGame());
        assertTrue(screen.getControls().isEnabled());
        assertEquals(View.VISIBLE, screen.getDashboard().view.getVisibility());

        // back while a game runs cancels it and is consumed
        Game second = new Game();
        adController.startGame(second);
        TestHost.waitFor(() -> true);
        activity.onBackPressed();
        // The back press is consumed by the running game, so the activity does not finish; the
        // cancel itself is polled for next.
        assertFalse(activity.isFinishing());
        TestHost.waitFor(() -> adController.getGame() == null);
        assertTrue(second.isCancelled());

        // paused, the view sleeps (on the GL thread); resumed, it wakes up
        controller.pause();
        // Sleep and wake happen on the GL thread, so both states are polled.
        TestHost.waitFor(() -> app.getViewController().isSleeping());
        controller.resume();
        TestHost.waitFor(() -> !app.getViewController().isSleeping());

        controller.pause().stop().destroy();
        // After destroy, the renderer must be disposed and the overlay gone from its root.
        assertTrue(renderer.isDisposed());
        assertFalse(hasOverlay(renderer));
    }

    /**
     * Checks only the root's direct children, matching on the name "overlay".
     */
    private static boolean hasOverlay(Renderer renderer) {
        for (DisplayObject child : renderer.getRoot().getChildren()) {
            if ("overlay".equals(child.name)) return true;
        }
        return false;
    }
}
