/*
 * Writes an options.json before Host.onCreate runs and registers only widget 7 as bound, then
 * checks what the host did with the file. Load finished once, the saved selected location id is
 * kept, and the saved unlock time is merged into the built-in landscape info. Widget 5, no longer
 * bound, is dropped from the store, gets no controller and disappears from the rewritten
 * options.json, while widget 7's controller starts.
 */
package yo.host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.HostStartTest.readOptions;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import yo.TestHost;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.widget.WidgetController;

/**
 * A later start reads options.json and keeps the location the user selected; widgets the
 * system no longer binds are purged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostRestoreTest.RestoredHost.class)
public class HostRestoreTest {

    /**
     * The app over an options.json left by an earlier run: widget 5 is no longer bound, 7 is.
     */
    public static class RestoredHost extends Host {
        /**
         * Counts loadFinished dispatches; the listener is added before super.onCreate, so a
         * dispatch during startup is counted.
         */
        int loadFinishedCount;

        @Override
        public void onCreate() {
            try {
                // Written into the files directory before super.onCreate, so the host's startup
                // finds a file from an earlier run.
                Files.write(new File(getFilesDir(), "options.json").toPath(), ("{\"widgets\":{\"widget\":[{\"id\":5,\"providerId\":0},{\"id\":7,\"providerId\":1}]},"
                        + "\"recentLocations\":{\"home\":\"gn:5128581\",\"selected\":\"gn:3067696\",\"location\":[{\"id\":\"gn:5128581\"},{\"id\":\"gn:3067696\"}]},"
                        + "\"landscapes\":{\"landscape\":[{\"id\":\"com.yowindow.town\",\"unlockTime\":1000}]}}").getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Only 7 is bound, so 5 is the widget the host should purge.
            shadowOf(AppWidgetManager.getInstance(this)).addBoundWidget(7, new AppWidgetProviderInfo());
            loadFinished.add(e -> loadFinishedCount++);
            super.onCreate();
        }
    }

    @Test
    public void restoresFromOptionsAndPurgesUnboundWidget() {
        RestoredHost host = (RestoredHost) RuntimeEnvironment.getApplication();
        // Exactly one dispatch, so startup finished its load once.
        assertEquals(1, host.loadFinishedCount);
        assertEquals("gn:3067696", host.getModel().getLocationManager().getSelectedId());
        // merged into the built-in info
        LandscapeInfo town = LandscapeInfoCollection.geti().get("com.yowindow.town");
        assertEquals("Town", town.getManifest().getName());
        // The saved unlockTime of 1000 comes back as the timestamp's millisecond value.
        assertEquals(1000, town.getLocalInfo().getUnlockTimestamp().getTime());

        assertEquals(1, host.getModel().getWidgetStore().getWidgets().size());
        // Rewriting options.json and starting the widget controller happen later, so both are
        // polled together.
        TestHost.waitFor(() -> {
            WidgetController c = host.getWidgetManager().getController(7);
            JSONObject o = readOptions(host);
            // A null result means the options file is not readable yet, so that pass counts as not
            // done.
            JSONArray widgets = o == null ? null : o.optJSONObject("widgets").optJSONArray("widget");
            return c != null && c.isStarted() && widgets != null && widgets.length() == 1 && widgets.optJSONObject(0).optInt("id") == 7;
        });
        assertNull(host.getWidgetManager().getController(5));
    }
}
