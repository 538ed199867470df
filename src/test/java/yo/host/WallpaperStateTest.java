/*
 * Starts and stops the wallpaper twice each to check that repeated calls are ignored. The active
 * flag follows the calls, and the tracker records a single wallpaper_launched hit.
 * wallpaperStateChanged fires twice in total, once per real transition.
 */
package yo.host;

import static org.junit.Assert.*;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The wallpaper state changes once per start or stop.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStateTest {

    @Test
    public void wallpaperStateChangesOnce() {
        Host host = (Host) RuntimeEnvironment.getApplication();
        Tracker tracker = host.getTracker();
        int[] fired = {0};
        host.wallpaperStateChanged.add(e -> fired[0]++);
        host.startWallpaper();
        host.startWallpaper();
        assertTrue(host.isWallpaperActive());
        // Filters the tracker's hits by action, so other recorded hits do not affect the count of
        // 1.
        assertEquals(1, tracker.hits.stream().filter(h -> "wallpaper_launched".equals(h.get("action"))).count());
        host.stopWallpaper();
        host.stopWallpaper();
        assertFalse(host.isWallpaperActive());
        assertEquals(2, fired[0]);
    }
}
