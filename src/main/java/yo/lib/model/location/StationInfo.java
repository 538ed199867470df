/*
 * Holds a weather station's id and name, and copies them to and from a JSON node with "id" and
 * "name" keys.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A weather station chosen for a location; stations are equal by id.
 */
public class StationInfo {
    private String myId;
    private String myName;

    /**
     * @return null for a null node
     */
    public static StationInfo fromJson(JSONObject json) {
        // A null node gives no station, so callers can pass an absent child straight in.
        if (json == null) return null;
        StationInfo info = new StationInfo();
        info.myId = JsonUtil.getString(json, "id");
        info.myName = JsonUtil.getString(json, "name");
        return info;
    }

    public void writeJson(JSONObject json) {
        JsonUtil.putString(json, "id", myId);
        JsonUtil.putString(json, "name", myName);
    }

    public String getId() {
        return myId;
    }
}
