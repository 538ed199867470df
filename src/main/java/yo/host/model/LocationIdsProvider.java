/*
 * Answers the weather cache from the Options singleton's location ids, read on each call so the
 * answer follows the current options.
 */
package yo.host.model;

import java.util.Set;

import yo.host.model.options.Options;
import yo.lib.model.weather.cache.UsedLocationIdsProvider;

/**
 * Tells the weather cache which locations are still in use, so it can drop the others.
 */
public class LocationIdsProvider implements UsedLocationIdsProvider {
    @Override
    public Set<String> getUsedLocationIds() {
        return Options.getInstance().collectLocationIds();
    }
}
