/*
 * Holds location id constants shared by the location classes.
 */
package yo.lib.model.location;

public class Location {
    /**
     * Alias of the home location; LocationManager.resolveId turns it into the home id.
     */
    public static final String ID_HOME = "#home";
}
