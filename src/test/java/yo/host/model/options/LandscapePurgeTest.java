/*
 * Sets up four landscape folders, gives three of them last-access times in the
 * landscape_access_times preferences, and marks one as used by a location. It then checks which
 * folders survive writeLocationInfos. Only the folder whose time is at least three days old and
 * that no location uses is deleted.
 */
package yo.host.model.options;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.host.Host;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.LandscapeServer;

/**
 * Downloaded landscape folders that no one uses and that were last used 3 days ago or more
 * are deleted when the locations are written.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapePurgeTest {

    @Test
    public void purgesOnlyOldUnusedLandscapeFolders() {
        Host host = (Host) RuntimeEnvironment.getApplication();
        File dir = LandscapeServer.resolveFile("landscape");
        long now = System.currentTimeMillis();
        // Four days is past the three-day limit; "recent" at one day old is not.
        long old = now - TimeUnit.DAYS.toMillis(4);
        host.getSharedPreferences("landscape_access_times", 0).edit()
                .putLong(LandscapeServer.resolvePhotoLandscapeUrl("old"), old)
                .putLong(LandscapeServer.resolvePhotoLandscapeUrl("used"), old)
                .putLong(LandscapeServer.resolvePhotoLandscapeUrl("recent"), now - TimeUnit.DAYS.toMillis(1))
                .commit();
        // "untimed" gets no stored access time, and it survives, so a folder without a time is not
        // purged here.
        for (String name : new String[]{"old", "used", "recent", "untimed"}) {
            assertTrue(new File(dir, name).mkdirs());
        }
        // Assigning "used" to London makes it in use, so its old time alone does not get it
        // deleted.
        LocationInfoCollection.geti().get("gn:2643743").setLandscapeId(LandscapeServer.resolvePhotoLandscapeUrl("used"));
        Options.getInstance().writeLocationInfos();
        assertFalse(new File(dir, "old").exists());
        assertTrue(new File(dir, "used").exists());
        assertTrue(new File(dir, "recent").exists());
        assertTrue(new File(dir, "untimed").exists());
    }
}
