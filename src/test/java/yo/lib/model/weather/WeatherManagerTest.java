/*
 * A Robolectric test that weather answers carrying new location digests make the app download
 * those locations again. It loads a district and its city, then serves a copy of the locations
 * file with their digests changed from a StandInServer. It requests weather for the district and
 * another location, then waits until the collection holds the new digests.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.TestHost;
import yo.host.Host;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;
import yo.stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.class)
public class WeatherManagerTest {

    private static String digest(String id) {
        return LocationInfoCollection.geti().get(id).getServerInfo().getDigest();
    }

    @Test
    public void changedDigestsInTheWeatherForceLocationDownloads() throws Exception {
        // a district (gn:2993728) and its city, as the server has them now
        LocationInfoDownloadTask load = new LocationInfoDownloadTask(new ServerLocationInfoRequest("gn:2993728"), Host.getInstance().getModel().getLocationManager());
        load.start();
        TestHost.waitFor(load::isFinished);

        File data = File.createTempFile("locations", ".json");
        String text = new String(Files.readAllBytes(new File("stubs/server/locations.json").toPath()), StandardCharsets.UTF_8);
        // String.replace changes every occurrence, so this relies on each old digest appearing in
        // the file only as that location's digest.
        text = text.replace(digest("gn:2993728"), "district2").replace(digest("gn:2988507"), "city2");
        Files.write(data.toPath(), text.getBytes(StandardCharsets.UTF_8));
        StandInServer server = StandInServer.start(data, data.getParentFile());
        YoServer.geti().setServerUrl(server.getUrl());
        try {
            WeatherTask district = WeatherManager.geti().requestWeather(new WeatherRequest("gn:2993728", "current"));
            WeatherTask selected = WeatherManager.geti().requestWeather(new WeatherRequest("gn:3067696", "current"));
            // The location downloads follow the weather answers, so the test polls for the new
            // digests instead of checking them once.
            TestHost.waitFor(() -> district.isFinished() && selected.isFinished() && "district2".equals(digest("gn:2993728")) && "city2".equals(digest("gn:2988507")));
            assertTrue(district.isSuccess() && selected.isSuccess());
            // the cache keeps only the locations in use: the selected one, not the unused district
            assertNotNull(WeatherManager.geti().getCache().get("gn:3067696"));
            assertNull(WeatherManager.geti().getCache().get("gn:2993728"));
        } finally {
            // Restores the default server URL and removes the temp file, so later tests see the
            // usual data.
            server.stop();
            YoServer.geti().setServerUrl(TestHost.server.getUrl());
            data.delete();
        }
    }
}
