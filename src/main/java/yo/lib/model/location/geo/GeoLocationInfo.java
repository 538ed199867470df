/*
 * Holds the current and forecast weather provider ids of the geo location, and saves them under
 * "currentProviderId" and "forecastProviderId" in its own JSON node.
 */
package yo.lib.model.location.geo;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * State of the geo (current) location, saved with the location manager. The provider ids are
 * legacy values that Options moves to the WeatherManager.
 */
public class GeoLocationInfo {
    private String myCurrentProviderId;
    private String myForecastProviderId;

    public String getCurrentProviderId() {
        return myCurrentProviderId;
    }

    public void setCurrentProviderId(String value) {
        myCurrentProviderId = value;
    }

    public String getForecastProviderId() {
        return myForecastProviderId;
    }

    public void setForecastProviderId(String value) {
        myForecastProviderId = value;
    }

    public void readJson(JSONObject json) {
        // Both ids are overwritten on every read, unlike WeatherManager.readJson, which keeps a
        // value whose key is missing.
        myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
        myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
    }

    public void writeJson(JSONObject json) {
        JsonUtil.putString(json, "currentProviderId", myCurrentProviderId);
        JsonUtil.putString(json, "forecastProviderId", myForecastProviderId);
    }
}
