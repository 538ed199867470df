/*
 * Maps aspects to unit ids in two layers: units is what getUnit and writeJson see, and staged
 * collects edits. readJson fills staged, and apply copies it over units. Insertion order keeps the
 * JSON output in constructor order.
 */
package rs.lib.unit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A unit for each aspect (temperature, wind speed, ...). readJson stages values; apply makes them
 * the system's units.
 */
public class UnitSystem {
    private final String id;
    private final LinkedHashMap<String, String> units = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> staged = new LinkedHashMap<>();

    UnitSystem(String id, String... aspectUnitPairs) {
        this.id = id;
        // Arguments alternate aspect and unit, so ("temperature", "c") maps temperature to c; an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int k = 0; k < aspectUnitPairs.length; k += 2) units.put(aspectUnitPairs[k], aspectUnitPairs[k + 1]);
        staged.putAll(units);
    }

    public String getId() {
        return id;
    }

    /**
     * @return the unit of the aspect, e.g. "f" or "c" for "temperature"; null for an unknown aspect
     */
    public String getUnit(String aspect) {
        return units.get(aspect);
    }

    /**
     * Reads the units of the known aspects; missing ones keep their value.
     */
    public void readJson(JSONObject json) {
        // Only aspects given to the constructor are read; other keys in the JSON are ignored.
        for (String aspect : units.keySet()) {
            String unit = JsonUtil.getString(json, aspect);
            if (unit != null) staged.put(aspect, unit);
        }
    }

    public void apply() {
        // The keys already exist, so their order in the map is unchanged.
        units.putAll(staged);
    }

    public void writeJson(JSONObject json) {
        for (Map.Entry<String, String> entry : units.entrySet()) JsonUtil.putString(json, entry.getKey(), entry.getValue());
    }
}
