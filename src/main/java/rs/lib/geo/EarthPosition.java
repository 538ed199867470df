/*
 * An immutable latitude and longitude pair, with the float arguments stored widened to double.
 */
package rs.lib.geo;

/**
 * A point on the earth.
 */
public class EarthPosition {
    private final double latitude;
    private final double longitude;

    public EarthPosition(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
