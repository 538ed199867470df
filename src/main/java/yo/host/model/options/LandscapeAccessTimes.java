/*
 * Reads one long per landscape url from a private preferences file; a url that was never stored
 * reads as 0.
 */
package yo.host.model.options;

import android.content.Context;

import rs.lib.AppRuntime;

/**
 * When each downloaded landscape was last used, by landscape url (epoch ms).
 */
public class LandscapeAccessTimes {
    /**
     * 0 when unknown.
     */
    public static long getLastAccessTime(String landscapeUrl) {
        return AppRuntime.get().getContext().getSharedPreferences("landscape_access_times", Context.MODE_PRIVATE).getLong(landscapeUrl, 0);
    }
}
