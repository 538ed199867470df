/*
 * Robolectric tests of a location info download under TestHost. Each test builds a task on the
 * host model's location manager, waits for it to finish, then checks the task and the process-wide
 * collections it updated. The cases are a district that fetches its city and hands it the
 * landscape, new and grown landscapes with their notification, and a coordinate lookup followed by
 * an unknown id that fails.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.TestHost;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.lib.model.server.LandscapeServer;
import yo.lib.stage.landscape.LandscapeInfoCollection;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.class)
public class LocationInfoDownloadTaskTest {

    /**
     * Blocks in TestHost.waitFor until isFinished is true, so the assertions after each call
     * always see a finished task.
     */
    private static LocationInfoDownloadTask download(ServerLocationInfoRequest request) {
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, Host.getInstance().getModel().getLocationManager());
        task.start();
        TestHost.waitFor(task::isFinished);
        return task;
    }

    @Test
    public void districtFetchesItsCityAndHandsItTheLandscape() throws Exception {
        // Registered before the download and read again after it, so the test expects the download
        // to fill in this existing entry; the name it later has is not in this JSON.
        LocationInfo district = new LocationInfo(null);
        district.readJson(new JSONObject("{landscape: 'com.yowindow.town', server: {id: 'gn:2993728', latitude: '48.89', longitude: '2.34'}}"));
        LocationInfoCollection.geti().put(district);

        // A bare number, while the entry is keyed gn:2993728, so both forms must reach the same
        // location.
        LocationInfoDownloadTask task = download(new ServerLocationInfoRequest("2993728"));

        assertTrue(task.isSuccess());
        assertEquals("Montmartre", district.getServerInfo().getName());
        assertEquals("gn:2988507", district.getServerInfo().getCityId());
        LocationInfo city = LocationInfoCollection.geti().get("gn:2988507");
        assertEquals("Paris", city.getServerInfo().getName());
        // The district's landscape moves: the city gets it and the district's own landscape id is
        // cleared.
        assertEquals("com.yowindow.town", city.getLandscapeId());
        assertNull(district.getLandscapeId());
    }

    @Test
    public void newServerLandscapeIsMarkedNewAndGrownVersionLosesItsFiles() throws Exception {
        // the demo New York, made the home, knows 640 in version 9; the server has 640 v10 and a new 777
        Host.getInstance().getModel().getLocationManager().readRecentLocationsJson(new JSONObject("{home: 'gn:5128581'}"));
        File oldFiles = new File(LandscapeServer.resolveFile("landscape"), "640");
        // mkdirs gives false when the directory already exists, so a leftover from an earlier run
        // fails here.
        assertTrue(oldFiles.mkdirs());

        assertTrue(download(new ServerLocationInfoRequest("gn:5128581")).isSuccess());

        String url = LandscapeServer.resolvePhotoLandscapeUrl("777");
        assertTrue(LandscapeInfoCollection.geti().getLocalInfo(url).isNew());
        // The old files are removed only after the task has finished, so this polls rather than
        // checking once.
        TestHost.waitFor(() -> !oldFiles.exists());

        // the user is told once; the tap opens the photo landscapes offer
        assertTrue(LandscapeInfoCollection.geti().getLocalInfo(url).isNotified());
        NotificationManager manager = (NotificationManager) Host.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Photo landscapes", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("photoLandscape", tap.getStringExtra("id"));
    }

    @Test
    public void coordinatesFindTheNearestAndAnUnknownIdEndsInTheServerError() {
        Locale locale = Locale.getDefault();
        // A German default locale writes 48,86 with a comma, so this checks that the lookup does
        // not depend on the locale; finally restores the old default for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            LocationInfoDownloadTask task = download(new ServerLocationInfoRequest(48.86, 2.36));
            assertEquals("gn:2988507", task.getInfo().getId());
        } finally {
            Locale.setDefault(locale);
        }

        LocationInfoDownloadTask task = download(new ServerLocationInfoRequest("gn:1"));
        assertFalse(task.isSuccess());
        assertEquals("notFound", task.getError().id);
        assertNull(task.getInfo());
    }
}
