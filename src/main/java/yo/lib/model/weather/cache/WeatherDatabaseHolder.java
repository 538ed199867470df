/*
 * Holds the weather folder as static state; init must run before WeatherCache is used, since
 * getDir() returns null until then.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;

/**
 * Holds the weather store: a folder in the files dir with one JSON file per location. Plain
 * files, as SQLite under the test runtime needs a native library that Arm Linux lacks.
 */
public class WeatherDatabaseHolder {
    private static File ourDir;

    public static void init(Context context) {
        ourDir = new File(context.getFilesDir(), "weather");
        ourDir.mkdirs();
    }

    public static File getDir() {
        return ourDir;
    }
}
