/*
 * Keeps several values across launches in one private preferences file, and deletes the cached
 * landscape directory. Each static getter or setter opens the file on every call. Setters use
 * apply(), so a write is visible in memory at once and reaches disk in the background.
 */
package yo.host.model.options;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import rs.lib.AppRuntime;
import rs.lib.time.TimeFormat;

import yo.lib.skyeraser.util.FileUtil;

/**
 * App preferences kept across launches (time format, client id, first version code, launch count)
 * and the cleaner of the cached landscape renderings.
 */
public class LandscapeCacheCleaner {
    private static final String TIME_FORMAT = "time_format";
    private static final String CLIENT_ID = "client_id";
    private static final String FIRST_VERSION_CODE = "first_version_code";
    private static final String LAUNCH_COUNT = "launch_count";

    private static SharedPreferences prefs() {
        return AppRuntime.get().getContext().getSharedPreferences("landscape_cache_cleaner", Context.MODE_PRIVATE);
    }

    /**
     * The stored format, or the current one when none is stored.
     */
    public static int getTimeFormat() {
        // Until setTimeFormat runs, each call reads TimeFormat.get() again, so the value follows
        // the current format.
        return prefs().getInt(TIME_FORMAT, TimeFormat.get());
    }

    public static void setTimeFormat(int value) {
        prefs().edit().putInt(TIME_FORMAT, value).apply();
    }

    /**
     * Null before the first run.
     */
    public static String getClientId() {
        return prefs().getString(CLIENT_ID, null);
    }

    public static void setClientId(String value) {
        prefs().edit().putString(CLIENT_ID, value).apply();
    }

    public static void setFirstVersionCode(int value) {
        prefs().edit().putInt(FIRST_VERSION_CODE, value).apply();
    }

    public static int getLaunchCount() {
        return prefs().getInt(LAUNCH_COUNT, 0);
    }

    public static void incrementLaunchCount() {
        // For example, a stored 4 becomes 5, and a fresh install reads 0 and stores 1.
        prefs().edit().putInt(LAUNCH_COUNT, getLaunchCount() + 1).apply();
    }

    /**
     * Deletes the cached landscape renderings.
     */
    public static void clean() {
        File dir = new File(AppRuntime.get().getContext().getCacheDir(), "landscape");
        // A missing directory is skipped; only the landscape subdirectory is deleted, not the rest
        // of the cache directory.
        if (dir.exists()) FileUtil.deleteRecursive(dir);
    }
}
