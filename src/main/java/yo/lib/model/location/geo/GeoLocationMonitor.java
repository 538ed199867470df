/*
 * Holds only a static trace flag that other code may toggle.
 */
package yo.lib.model.location.geo;

/**
 * Watches the device location; this build has no geo provider, only the trace flag.
 */
public class GeoLocationMonitor {
    public static boolean TRACE = false;
}
