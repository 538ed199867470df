/*
 * Pairs a location id with a request kind. The fields are public and mutable, and toString prints
 * both for task names and logs.
 */
package yo.lib.model.weather;

/**
 * A weather request: a resolved location id and the kind of weather ("current" or "forecast").
 */
public class WeatherRequest {
    public String locationId;
    public String requestId;

    public WeatherRequest(String locationId, String requestId) {
        this.locationId = locationId;
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "WeatherRequest locationId=" + locationId + ", requestId=" + requestId;
    }
}
