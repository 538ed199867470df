/*
 * Reads the wallpaper landscape id from a private preferences file on every call, so a stored
 * change shows up at once.
 */
package yo.wallpaper.model.options;

import android.content.Context;

import rs.lib.AppRuntime;

/**
 * Options of the live wallpaper.
 */
public class WallpaperOptions {
    /**
     * The wallpaper's landscape (native, http or file id), or null for the default one.
     */
    public static String getLandscapeId() {
        return AppRuntime.get().getContext().getSharedPreferences("wallpaper_options", Context.MODE_PRIVATE).getString("landscape_id", null);
    }
}
