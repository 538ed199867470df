/*
 * Reads developer overrides from the private "server_settings" preferences, fetched again on every
 * call. An empty store yields a null server url and false for the ads flag, so nothing is
 * overridden until a value is written.
 */
package yo.host.model.options;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.AppRuntime;

/**
 * Developer server settings, read in beta and debug builds.
 */
public class ServerSettings {
    private static SharedPreferences prefs() {
        return AppRuntime.get().getContext().getSharedPreferences("server_settings", Context.MODE_PRIVATE);
    }

    /**
     * The server url that replaces the built-in one, or null.
     */
    public static String getServerUrl() {
        return prefs().getString("server_url", null);
    }

    public static boolean isAdsDisabled() {
        return prefs().getBoolean("ads_disabled", false);
    }
}
