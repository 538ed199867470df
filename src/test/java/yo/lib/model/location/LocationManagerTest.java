/*
 * Robolectric tests of LocationManager and LocationInfo persistence. The first drives a manager
 * through start, selections and a home landscape change, writes its recent and favorite JSON,
 * reads it back into fresh managers and compares their state and a second write. The second
 * round-trips a LocationInfo and checks that the shared LocationInfoCollection raises onChange
 * only when a landscape id really changes.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    @Test
    public void startSelectsAndTheStateSurvivesWriteAndRead() throws Exception {
        LocationManager lm = new LocationManager();
        lm.readRecentLocationsJson(new JSONObject("{location: [{id: '5128581'}, {id: 'gn:2643743'}]}"));
        lm.readFavoriteLocationsJson(new JSONObject("{location: [{id: 'gn:2643743'}]}"));
        // A one-element array, because the lambda can only capture an effectively final variable.
        int[] changes = {0};
        lm.onChange.add(e -> changes[0]++);

        // the home alias stays the selection; the first recent is the home
        lm.start();
        assertEquals(Location.ID_HOME, lm.getSelectedId());
        // The first recent, stored as the bare 5128581, becomes the home and comes back with the
        // gn: prefix.
        assertEquals("gn:5128581", lm.resolveId(Location.ID_HOME));
        lm.selectLocation("gn:2640729", true);
        lm.selectLocation("2640729", true);
        // This total counts every event since the listener was added, start included.
        assertEquals(2, changes[0]);
        lm.setHomeLandscapeId("com.yowindow.town");
        lm.apply();
        assertEquals(3, changes[0]);
        lm.getGeoLocationInfo().setCurrentProviderId("metar");

        JSONObject recents = new JSONObject();
        JSONObject favorites = new JSONObject();
        lm.writeRecentLocationsJson(recents);
        lm.writeFavoriteLocationsJson(favorites);
        LocationManager read = new LocationManager();
        read.readRecentLocationsJson(new JSONObject(recents.toString()), false);
        read.readFavoriteLocationsJson(new JSONObject(favorites.toString()));
        assertEquals("gn:2640729", read.getSelectedId());
        assertEquals("gn:5128581", read.getHomeId());
        assertEquals("com.yowindow.town", read.getHomeLandscapeId());
        assertEquals("metar", read.getGeoLocationInfo().getCurrentProviderId());
        JSONObject again = new JSONObject();
        read.writeRecentLocationsJson(again);
        // A second write that matches the first shows the read lost nothing and added nothing.
        assertEquals(recents.toString(), again.toString());
        assertEquals(lm.collectLocationIds(), read.collectLocationIds());
        read.selectLocation(Location.ID_HOME, true);
        assertEquals(Location.ID_HOME, read.getSelectedId());
        assertEquals(lm.collectLocationIds(), read.collectLocationIds());

        LocationManager migrated = new LocationManager();
        // The same JSON read with the flag true gives no home id but still three location ids, as
        // many as the distinct ids used above.
        migrated.readRecentLocationsJson(recents, true);
        assertNull(migrated.getHomeId());
        assertEquals(3, migrated.collectLocationIds().size());
    }

    @Test
    public void infoSurvivesJsonAndItsLandscapeChangeReachesTheCollection() throws Exception {
        LocationInfo info = new LocationInfo(null);
        info.readJson(new JSONObject("{landscape: 'com.yowindow.town', demo: 'true', name: 'Cottage',"
                + " server: {id: '99000001', latitude: '1', longitude: '2'}}"));
        JSONObject json = new JSONObject();
        info.writeJson(json);
        LocationInfo read = new LocationInfo(null);
        read.readJson(json);
        JSONObject again = new JSONObject();
        read.writeJson(again);
        assertEquals(json.toString(), again.toString());

        LocationInfoCollection collection = LocationInfoCollection.geti();
        // Applying right after the put flushes its change before the listener is attached, so the
        // counter sees only later changes.
        collection.put(read);
        collection.apply();
        int[] changes = {0};
        EventListener listener = e -> changes[0]++;
        collection.onChange.add(listener);
        try {
            // Setting the landscape the info already has raises no event, even after both apply
            // calls.
            read.setLandscapeId("com.yowindow.town");
            read.apply();
            collection.apply();
            assertEquals(0, changes[0]);
            collection.get("99000001").setLandscapeId("com.yowindow.valley");
            read.apply();
            collection.apply();
            assertEquals(1, changes[0]);
        } finally {
            // The collection is a process-wide singleton, so the listener must not outlive this
            // test.
            collection.onChange.remove(listener);
        }
    }
}
