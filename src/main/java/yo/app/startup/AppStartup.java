/*
 * Each call adds one to the launch count stored by LandscapeCacheCleaner, so it must run exactly
 * once per start for the count to hold.
 */
package yo.app.startup;

import yo.host.Host;
import yo.host.model.options.LandscapeCacheCleaner;

/**
 * Work done once per app start, right after the runtime is up.
 */
public class AppStartup {
    public static void init(Host host) {
        LandscapeCacheCleaner.incrementLaunchCount();
    }
}
