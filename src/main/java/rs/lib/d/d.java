package rs.lib.d;

/**
 * A point on the earth.
 */
public class d {
    private final double latitude;
    private final double longitude;

    public d(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double a() {
        return latitude;
    }

    public double b() {
        return longitude;
    }
}
