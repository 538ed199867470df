/*
 * Normalizes location ids so that the numeric and prefixed forms of the same id compare equal.
 */
package yo.lib.model.location;

public class LocationUtil {
    /**
     * A bare numeric id is a geonames id and gets the "gn:" prefix; other ids stay as they are.
     */
    public static String normalizeId(String id) {
        if (id == null || id.isEmpty()) return id;
        // Example: "524901" becomes "gn:524901", while "gn:524901" or "-5" stay as they are.
        for (int i = 0; i < id.length(); i++) {
            if (!Character.isDigit(id.charAt(i))) return id;
        }
        return "gn:" + id;
    }
}
