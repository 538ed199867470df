/*
 * Event carrying the Configuration that the activity received, fixed at construction.
 */
package yo.app.activity;

import android.content.res.Configuration;

import rs.lib.event.Event;

/**
 * Dispatched by MainActivity.configurationEvent with the new configuration.
 */
public class ConfigurationChangeEvent extends Event {
    public final Configuration configuration;

    public ConfigurationChangeEvent(Configuration configuration) {
        this.configuration = configuration;
    }
}
