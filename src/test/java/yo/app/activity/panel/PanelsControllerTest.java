/*
 * Marks a landscape as new by giving it a fresh local info, then hands MainActivity a landscape
 * intent so it shows the offer, and clicks the offer's action. Advancing the main looper by 5 s of
 * virtual time lets the ad wait run out with nothing loaded. After that the progress dialog is
 * closed, the local info has an unlock time and is no longer new, and options.json is later
 * written with an unlockTime.
 */
package yo.app.activity.panel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import yo.TestHost;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;

/**
 * The landscape offer's action unlocks the landscape after the ad wait.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.class)
public class PanelsControllerTest {

    @Test
    public void landscapeOfferUnlocksAfterTheAdWait() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestHost.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.dock) != null);
        String id = "com.yowindow.town";
        // The id must already be in the collection; a null here would fail on the next line.
        LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
        LocalLandscapeInfo local = new LocalLandscapeInfo(id);
        local.setNew(true);
        // A new local info starts with no unlock time, so the non-null timestamp asserted later
        // must come from the offer's action.
        info.setLocalInfo(local);

        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("landscape", id).putExtra("title", "Town"));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the ad network loads nothing: the wait is shown, then ends and the unlock follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The latest dialog is now the wait dialog, not the offer, and it must have been dismissed
        // by this point.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        assertFalse(wait.isShowing());
        assertNotNull(local.getUnlockTimestamp());
        assertFalse(local.isNew());

        File options = new File(activity.getFilesDir(), "options.json");
        // options.json is written some time after the unlock, so it is polled rather than read
        // once.
        TestHost.waitFor(() -> options.exists() && read(options).contains("unlockTime"));
    }

    /**
     * Returns "" on any failure, such as a missing or half-written file, so the poll simply tries
     * again.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
