/*
 * Checks a single cold start of the Host application. It expects no startup error, loading
 * finished, a model present, one launch counted and the built-in landscapes registered. It then
 * expects the options file to be saved with the model's sections. The readOptions helper reads
 * that file from the files directory, and the other tests use it too.
 */
package yo.host;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.TestHost;
import yo.host.model.options.LandscapeCacheCleaner;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The app starts from the manifest with the built-in defaults. Host keeps process-wide
 * singletons, so each Host start has a test class (a JVM) of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {

    @Test
    public void startsFromDefaultsAndSavesOptions() {
        Host host = (Host) RuntimeEnvironment.getApplication();
        assertNull(host.startupError);
        assertFalse(host.loading);
        assertNotNull(host.getModel());
        // Expects exactly 1, which holds only while this JVM has started the Host once, as the
        // class comment requires.
        assertEquals(1, LandscapeCacheCleaner.getLaunchCount());
        assertEquals("Village", LandscapeInfoCollection.geti().get("com.yowindow.village").getManifest().getName());
        // the first run saves the options; the model's sections are in them
        TestHost.waitFor(() -> {
            JSONObject o = readOptions(host);
            return o != null && o.has("unitSystem") && o.has("widgets") && o.has("locations") && o.has("recentLocations");
        });
    }

    public static JSONObject readOptions(Context context) {
        try {
            File file = new File(context.getFilesDir(), "options.json");
            // Returns null both when the file is absent and when reading or parsing fails (the
            // catch below), so a waitFor condition that polls it just stays false on a partly
            // written file.
            return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
