/*
 * Checks the round trip between the model and options.json. A landscape's unlock time and a
 * location's landscape id are written to the file. loadOptions rebuilds the landscape collection
 * from the file. When options.json is missing, the ".oldFile" copy is loaded instead. settle runs
 * the main looper for a while, so a save in flight is done before the model is changed or
 * reloaded. find looks up an array element by id in the saved JSON.
 */
package yo.host.model.options;

import static org.junit.Assert.*;
import static yo.host.HostStartTest.readOptions;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.TestHost;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;

/**
 * Model changes reach options.json and come back on the next load.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsPersistenceTest {
    private static final String LONDON = "gn:2643743";

    @Test
    public void changesReachOptionsJsonAndAreReadBack() throws Exception {
        Host host = (Host) RuntimeEnvironment.getApplication();
        File file = new File(host.getFilesDir(), "options.json");
        // Waits for the first-start save, then settles, so that save is finished before the model
        // is changed below.
        TestHost.waitFor(file::exists);
        settle();
        LandscapeInfoCollection lic = LandscapeInfoCollection.geti();
        LandscapeInfo town = lic.get("com.yowindow.town");
        LocalLandscapeInfo local = new LocalLandscapeInfo(town.getId());
        local.setUnlockTimestamp(new Date(123000));
        town.setLocalInfo(local);
        // dispatched off the main thread, as a reward callback may
        Thread thread = new Thread(lic::dispatchLocalInfoChange);
        thread.start();
        thread.join();
        LocationInfo london = LocationInfoCollection.geti().get(LONDON);
        london.setLandscapeId("com.yowindow.seaside");
        // Both the location and the collection are applied, and the check below expects London's
        // landscape in the locations section of the file.
        london.apply();
        LocationInfoCollection.geti().apply();

        TestHost.waitFor(() -> {
            JSONObject o = readOptions(host);
            // find returns an empty object while an element is missing, so optLong gives 0 and
            // optString gives "" until the save lands, and the condition stays false instead of
            // throwing.
            return o != null && find(o, "landscapes", "landscape", null, "com.yowindow.town").optLong("unlockTime") == 123000
                    && "com.yowindow.seaside".equals(find(o, "locations", "location", "server", LONDON).optString("landscape"));
        });
        // Lets the save finish before loadOptions reads the file.
        settle();
        Options.getInstance().loadOptions();
        // a fresh built-in info, with the local info read back from the file
        assertNotSame(town, lic.get("com.yowindow.town"));
        assertEquals(123000, lic.get("com.yowindow.town").getLocalInfo().getUnlockTimestamp().getTime());

        // without options.json the previous file is read
        assertTrue(file.delete());
        // Writes a minimal file holding only the valley landscape flagged as new; isNew below
        // shows this fallback file was the one read.
        Files.write(new File(file.getPath() + ".oldFile").toPath(),
                "{\"landscapes\":{\"landscape\":[{\"id\":\"com.yowindow.valley\",\"new\":true}]}}".getBytes(StandardCharsets.UTF_8));
        Options.getInstance().loadOptions();
        assertTrue(lic.getLocalInfo("com.yowindow.valley").isNew());
    }

    /**
     * The element of root/section/array whose "id" (inside holder when given) is the id, or an
     * empty object.
     */
    private static JSONObject find(JSONObject root, String section, String array, String holder, String id) {
        JSONObject s = root.optJSONObject(section);
        JSONArray a = s == null ? null : s.optJSONArray(array);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // With holder null, the id is read from the element itself (the landscapes case); with
            // "server", it comes from that nested object (the locations case). An element without
            // the holder object is skipped.
            JSONObject h = holder == null ? o : o.optJSONObject(holder);
            if (h != null && id.equals(h.optString("id"))) return o;
        }
        return new JSONObject();
    }

    /**
     * Runs the main looper a little longer, so a save in progress finishes.
     */
    private static void settle() {
        // Idles for 300 ms in 10 ms steps, about 30 passes of the main looper, and the sleeps give
        // other threads time to post their work.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
