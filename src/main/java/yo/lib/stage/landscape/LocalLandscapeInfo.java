/*
 * Holds the mutable per-landscape user flags and converts them to and from one JSON object per
 * landscape. readJson fills every field, defaulting any missing key.
 */
package yo.lib.stage.landscape;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's state of one landscape: new, notified and when it was unlocked. Saved with the
 * options.
 */
public class LocalLandscapeInfo {
    private final String landscapeId;
    private boolean isNew;
    // only a landscape explicitly marked not notified waits for a notification
    private boolean notified = true;
    private Date unlockTimestamp;

    public LocalLandscapeInfo(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean value) {
        isNew = value;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean value) {
        notified = value;
    }

    /**
     * Null when not unlocked.
     */
    public Date getUnlockTimestamp() {
        return unlockTimestamp;
    }

    public void setUnlockTimestamp(Date value) {
        unlockTimestamp = value;
    }

    public void readJson(JSONObject json) {
        // Missing keys give the defaults new=false, notified=true and no unlock time, matching a
        // fresh instance.
        isNew = json.optBoolean("new", false);
        notified = json.optBoolean("notified", true);
        long time = json.optLong("unlockTime", 0);
        // A stored 0 means not unlocked. So an omitted unlockTime and a time of exactly 0 both
        // read back as null.
        unlockTimestamp = time == 0 ? null : new Date(time);
    }

    public void writeJson(JSONObject json) throws JSONException {
        // The id comes from the constructor, not from readJson; the collection builds each
        // instance with the id it read.
        json.put("id", landscapeId);
        json.put("new", isNew);
        json.put("notified", notified);
        if (unlockTimestamp != null) json.put("unlockTime", unlockTimestamp.getTime());
    }
}
