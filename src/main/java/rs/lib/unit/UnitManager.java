/*
 * Lazily created singleton over three fixed unit systems, looked up by id. select() switches the
 * current system. getSelected() falls back to the locale's default the first time it is asked
 * while nothing was selected.
 */
package rs.lib.unit;

import java.util.Locale;

import rs.lib.RsDebug;

/**
 * The unit systems and the selected one.
 */
public class UnitManager {
    private static UnitManager instance;
    /**
     * "custom" starts with the same units as "metric".
     */
    private final UnitSystem[] systems = {
            new UnitSystem("us", "temperature", "f", "speed", "mph", "pressure", "in", "distance", "mile", "rain", "in"),
            new UnitSystem("metric", "temperature", "c", "speed", "mps", "pressure", "hpa", "distance", "km", "rain", "mm"),
            new UnitSystem("custom", "temperature", "c", "speed", "mps", "pressure", "hpa", "distance", "km", "rain", "mm")};
    private UnitSystem selected;

    public static synchronized UnitManager getInstance() {
        if (instance == null) instance = new UnitManager();
        return instance;
    }

    /**
     * "us" in the United States, else "metric".
     */
    public String getDefaultId() {
        // Reads the locale at call time.
        return "US".equals(Locale.getDefault().getCountry()) ? "us" : "metric";
    }

    public UnitSystem findUnitSystem(String id) {
        for (UnitSystem system : systems) {
            // A null id matches nothing, so the method returns null.
            if (system.getId().equals(id)) return system;
        }
        return null;
    }

    public void select(String id) {
        UnitSystem system = findUnitSystem(id);
        // An unknown id is logged, and the previous selection is kept.
        if (system == null) {
            RsDebug.error("UnitManager.select(), unknown id=" + id);
            return;
        }
        selected = system;
    }

    public UnitSystem getSelected() {
        // Once computed, the default stays; later locale changes do not move it.
        if (selected == null) selected = findUnitSystem(getDefaultId());
        return selected;
    }
}
