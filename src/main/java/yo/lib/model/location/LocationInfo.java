/*
 * Wraps a server location record with the user's landscape, custom name and demo flag, and reads
 * and writes them as one JSON element. The element's "server" child belongs to the wrapped
 * ServerLocationInfo. Setters record a pending Delta instead of notifying anyone. apply() clears
 * the delta, applies the server info and marks the shared collection changed; the collection's own
 * apply() sends the signal later. The id always comes from the server info.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.RsUtil;

/**
 * A location as the app keeps it: the server info plus the user's choices (landscape, custom name).
 * Changes are recorded in a delta; apply() publishes them to the collection.
 */
public class LocationInfo {
    private final ServerLocationInfo myServerInfo;
    private String myLandscapeId;
    private String myName;
    private boolean myIsDemo;
    /**
     * Null when nothing is pending; requestDelta creates it on first use.
     */
    private Delta myDelta;

    /**
     * @param serverInfo null creates an empty one, filled by readJson
     */
    public LocationInfo(ServerLocationInfo serverInfo) {
        myServerInfo = serverInfo != null ? serverInfo : new ServerLocationInfo();
    }

    /**
     * Reads one "locations/location" element; false when "server" is missing or has no position.
     */
    public boolean readJson(JSONObject json) {
        JSONObject server = JsonUtil.getObject(json, "server");
        if (server == null || !myServerInfo.readJson(server)) return false;
        myLandscapeId = JsonUtil.getString(json, "landscape");
        myName = JsonUtil.getString(json, "name");
        // Only the exact string "true" sets the flag; a missing or different value clears it.
        myIsDemo = "true".equals(JsonUtil.getString(json, "demo"));
        return true;
    }

    public void writeJson(JSONObject json) {
        JsonUtil.putString(json, "landscape", myLandscapeId);
        JsonUtil.putString(json, "name", myName);
        // A false flag writes nothing, so reading the element back yields false again.
        if (myIsDemo) JsonUtil.putString(json, "demo", "true");
        myServerInfo.writeJson(JsonUtil.requireObject(json, "server"));
    }

    public String getId() {
        return myServerInfo.getId();
    }

    public ServerLocationInfo getServerInfo() {
        return myServerInfo;
    }

    public String getLandscapeId() {
        return myLandscapeId;
    }

    public void setLandscapeId(String id) {
        // An equal id, null included, leaves the delta untouched.
        if (RsUtil.equal(myLandscapeId, id)) return;
        myLandscapeId = id;
        requestDelta();
    }

    public StationInfo getStationInfo() {
        return myServerInfo.getStationInfo();
    }

    /**
     * @return true when the user gave the location a name of its own
     */
    public boolean hasName() {
        return myName != null;
    }

    public Delta requestDelta() {
        if (myDelta == null) myDelta = new Delta();
        return myDelta;
    }

    /**
     * Publishes the pending changes: the collection's next apply() dispatches onChange.
     */
    public void apply() {
        // Goes on only when a delta is pending or the server info reports itself invalid;
        // otherwise the collection is not touched.
        if (myDelta == null && !myServerInfo.isInvalid()) return;
        myDelta = null;
        myServerInfo.apply();
        LocationInfoCollection.geti().invalidate();
    }

    /**
     * Pending changes of a LocationInfo; all means the whole info changed.
     */
    public static class Delta {
        public boolean all;
    }
}
