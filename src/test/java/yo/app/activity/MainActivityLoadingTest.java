/*
 * Sets the host's loading flag so the activities see a host that is still loading. One activity
 * goes through its whole life while loading; then a second is started, the flag is cleared and
 * loadFinished is dispatched by hand. waitFor pumps the looper until the live activity's dock
 * holds a MainFragment, and the destroyed one's dock must stay empty.
 */
package yo.app.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import yo.TestHost;
import yo.app.R;
import yo.host.Host;

/**
 * MainActivity started while the host still loads docks its fragment only when the load has
 * finished, and only if it is still alive then.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.class)
public class MainActivityLoadingTest {

    @Test
    public void docksOnlyTheLiveActivityOnceTheHostHasLoaded() {
        Host host = Host.getInstance();
        // Set before either activity is built, so both are created while the host is still
        // loading.
        host.loading = true;
        // resumed, focused and backed out of while the host loads: there is no dock yet
        ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class).setup();
        early.windowFocusChanged(true);
        early.get().onBackPressed();
        assertTrue(early.get().isFinishing());
        // The first activity is destroyed before loadFinished fires, so a dock made for it later
        // would be the case this test rejects.
        early.pause().stop().destroy();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The flag is cleared before the dispatch, so listeners see a loaded host when they run.
        host.loading = false;
        host.loadFinished.dispatch(null);
        TestHost.waitFor(() -> main.get().getFragmentManager().findFragmentById(R.id.dock) instanceof MainFragment);
        assertNull(early.get().getFragmentManager().findFragmentById(R.id.dock));
    }
}
