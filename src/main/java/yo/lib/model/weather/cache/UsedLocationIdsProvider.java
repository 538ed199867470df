/*
 * Supplies the set of location ids whose cached weather must be kept.
 */
package yo.lib.model.weather.cache;

import java.util.Set;

/**
 * Names the location ids still in use; the weather cache drops the others.
 */
public interface UsedLocationIdsProvider {
    Set<String> getUsedLocationIds();
}
