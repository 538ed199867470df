/*
 * Keeps the recent and favorite id lists, the home id, the selection, the home landscape and the
 * geo info, and saves them in two JSON nodes. The recents node carries everything except the
 * favorites. Mutators only set a changed flag; apply() turns it into one onChange dispatch, and
 * start() and selectLocation() call apply() themselves. The selection may hold the home alias,
 * which resolveId maps to the current home id, so a home selection follows later home changes.
 */
package yo.lib.model.location;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.location.geo.GeoLocationInfo;

/**
 * The user's locations: recents, favorites, the home and the selected one. Ids are kept
 * normalized. onChange is dispatched on the calling (main) thread by apply().
 */
public class LocationManager {
    public final Signal onChange = new Signal();
    private final List<String> myRecents = new ArrayList<>();
    private final List<String> myFavorites = new ArrayList<>();
    private final GeoLocationInfo myGeoLocationInfo = new GeoLocationInfo();
    private String myHomeId;
    private String mySelectedId;
    private String myHomeLandscapeId;
    /**
     * Set by mutators and cleared by apply(); reading JSON does not set it.
     */
    private boolean myIsChanged;

    public void readRecentLocationsJson(JSONObject json) throws JSONException {
        readRecentLocationsJson(json, false);
    }

    /**
     * The recents node also holds the home, the selection and the geo location. With migration
     * the node is an old favorites list and only its ids are read.
     */
    public void readRecentLocationsJson(JSONObject json, boolean migration) throws JSONException {
        readIds(json, myRecents);
        // A migration stops here, so home, selection and geo keep their current values.
        if (migration) return;
        myHomeId = LocationUtil.normalizeId(JsonUtil.getString(json, "home"));
        mySelectedId = LocationUtil.normalizeId(JsonUtil.getString(json, "selected"));
        myHomeLandscapeId = JsonUtil.getString(json, "homeLandscape");
        myGeoLocationInfo.readJson(JsonUtil.getObject(json, "geo"));
    }

    public void readFavoriteLocationsJson(JSONObject json) throws JSONException {
        readIds(json, myFavorites);
    }

    public void writeRecentLocationsJson(JSONObject json) {
        writeIds(json, myRecents);
        JsonUtil.putString(json, "home", myHomeId);
        JsonUtil.putString(json, "selected", mySelectedId);
        JsonUtil.putString(json, "homeLandscape", myHomeLandscapeId);
        myGeoLocationInfo.writeJson(JsonUtil.requireObject(json, "geo"));
    }

    public void writeFavoriteLocationsJson(JSONObject json) {
        writeIds(json, myFavorites);
    }

    private static void readIds(JSONObject json, List<String> ids) throws JSONException {
        ids.clear();
        // A missing array leaves the list empty, since it was cleared above.
        JSONArray array = JsonUtil.findArray(json, "location");
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            // Ids are normalized and nulls and duplicates are dropped, so a stored "123" and
            // "gn:123" count once, as "gn:123".
            String id = LocationUtil.normalizeId(JsonUtil.getString(array.getJSONObject(i), "id"));
            if (id != null && !ids.contains(id)) ids.add(id);
        }
    }

    private static void writeIds(JSONObject json, List<String> ids) {
        // Ids are written in list order, each as an object with an "id" key, the shape readIds
        // expects.
        JSONArray array = JsonUtil.getArray(json, "location", true);
        for (String id : ids) {
            JSONObject o = new JSONObject();
            JsonUtil.putString(o, "id", id);
            array.put(o);
        }
    }

    /**
     * Dispatches onChange when the selection, home or lists changed since the last apply.
     */
    public void apply() {
        if (!myIsChanged) return;
        myIsChanged = false;
        onChange.dispatch(null);
    }

    /**
     * Ensures a selection (the home alias when none; the home is then the first recent when
     * none) and a home (the selection when none).
     */
    public void start() {
        // Example: recents [gn:1, gn:2] with no selection and no home give home gn:1 and selection
        // #home; with no recents and no selection nothing is set.
        if (mySelectedId == null && !myRecents.isEmpty()) {
            if (myHomeId == null) myHomeId = myRecents.get(0);
            mySelectedId = Location.ID_HOME;
            myIsChanged = true;
        }
        // Reached when a selection was read but no home: the selection id itself becomes the home.
        if (myHomeId == null && mySelectedId != null) {
            myHomeId = mySelectedId;
            myIsChanged = true;
        }
        apply();
    }

    public String getHomeId() {
        return myHomeId;
    }

    /**
     * @return the concrete home id, null until start() has set a home
     */
    public String resolveHomeId() {
        return myHomeId;
    }

    public String resolveId(String id) {
        // Only the exact alias is mapped; any other id, null included, is normalized.
        if (Location.ID_HOME.equals(id)) return resolveHomeId();
        return LocationUtil.normalizeId(id);
    }

    public String getSelectedId() {
        return mySelectedId;
    }

    /**
     * Selects the location; the home alias stays the selection (without a home it changes
     * nothing). addToRecents puts a location new to the recents first, an alias resolved.
     */
    public void selectLocation(String id, boolean addToRecents) {
        String resolvedId = resolveId(id);
        // A null id stops here too, before either the list or the selection is touched.
        if (resolvedId == null) return;
        if (addToRecents && !myRecents.contains(resolvedId)) {
            // A new id goes to the front; an id already present keeps its place and does not move
            // up.
            myRecents.add(0, resolvedId);
            myIsChanged = true;
        }
        // Example: selecting "#home" stores the alias, while selecting "123" stores "gn:123".
        if (!Location.ID_HOME.equals(id)) id = resolvedId;
        if (!RsUtil.equal(mySelectedId, id)) {
            mySelectedId = id;
            myIsChanged = true;
        }
        apply();
    }

    /**
     * @return a fresh set of the ids in use: recents, favorites, the selection (resolved) and the home
     */
    public HashSet<String> collectLocationIds() {
        HashSet<String> set = new HashSet<>(myRecents);
        set.addAll(myFavorites);
        // The selection may be the alias, so it is resolved to add the real home id.
        String selectedId = resolveId(mySelectedId);
        if (selectedId != null) set.add(selectedId);
        if (myHomeId != null) set.add(myHomeId);
        return set;
    }

    /**
     * The landscape chosen for the home alias itself, kept while home moves; null when none.
     */
    public String getHomeLandscapeId() {
        return myHomeLandscapeId;
    }

    public void setHomeLandscapeId(String id) {
        // Unlike selectLocation, this only marks the change; the caller must call apply() for
        // onChange to fire.
        if (RsUtil.equal(myHomeLandscapeId, id)) return;
        myHomeLandscapeId = id;
        myIsChanged = true;
    }

    public GeoLocationInfo getGeoLocationInfo() {
        return myGeoLocationInfo;
    }

    /**
     * A coordinate for URLs, always with '.' as the decimal separator.
     */
    public static String formatEarthCoordinate(double value) {
        // Rounds to four decimals: 55.75583 becomes "55.7558" whatever the device locale.
        return String.format(Locale.US, "%.4f", value);
    }
}
