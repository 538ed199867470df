/*
 * Stores each location's weather JSON as a UTF-8 file in the WeatherDatabaseHolder folder, named
 * by the encoded id. After every write it deletes the files whose decoded id the provider no
 * longer lists. Read and write failures are logged, not thrown.
 */
package yo.lib.model.weather.cache;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsDebug;

/**
 * Keeps the last weather JSON of each location; ids the provider no longer names are dropped.
 */
public class WeatherCache {
    public UsedLocationIdsProvider usedLocationIdsProvider;

    public void put(String locationId, JSONObject json) {
        try (FileOutputStream out = new FileOutputStream(getFile(locationId))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            RsDebug.logException(e);
        }
        // The purge runs even after a failed write, so stale files are dropped on every put.
        purge();
    }

    /**
     * @return the last JSON stored for the location, or null
     */
    public JSONObject get(String locationId) {
        File file = getFile(locationId);
        if (!file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            // The whole file is read into one buffer sized to its length before it is parsed.
            byte[] bytes = new byte[(int) file.length()];
            int n = 0;
            while (n < bytes.length) n += in.read(bytes, n, bytes.length - n);
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            RsDebug.logException(e);
            return null;
        }
    }

    private void purge() {
        // Without a provider nothing is ever deleted.
        if (usedLocationIdsProvider == null) return;
        Set<String> used = usedLocationIdsProvider.getUsedLocationIds();
        File[] files = WeatherDatabaseHolder.getDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            // Example: the file gn%3A1.json gives back the id gn:1, which matches what getFile
            // encoded.
            String id = Uri.decode(file.getName().replace(".json", ""));
            if (!used.contains(id)) file.delete();
        }
    }

    private static File getFile(String locationId) {
        return new File(WeatherDatabaseHolder.getDir(), Uri.encode(locationId) + ".json");
    }
}
