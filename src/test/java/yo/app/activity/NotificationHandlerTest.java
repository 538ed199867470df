/*
 * Hands MainActivity notification-style intent extras and reads the title of any alert dialog it
 * shows. route builds an intent from key/value pairs, delivers it through newIntent and returns
 * the new dialog's title, or null if no dialog appeared. clickAction presses the positive button
 * and returns the activity that click started. A cold-start launch comes first, and later routes
 * reuse that docked activity.
 */
package yo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import yo.TestHost;
import yo.app.R;
import yo.host.ui.landscape.LandscapeOrganizerActivity;

/**
 * A notification intent handed to MainActivity opens the offer it names. One test: the app
 * (Host) is created once per test method and can only be created once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.class)
public class NotificationHandlerTest {
    /**
     * Set by the cold start in the test and used by both helpers.
     */
    private ActivityController<MainActivity> controller;

    private String route(String... extras) {
        // getLatestAlertDialog still returns an earlier dialog, so a new dialog is detected by
        // comparing the shown-dialog count before and after.
        int shown = ShadowDialog.getShownDialogs().size();
        Intent intent = new Intent(controller.get(), MainActivity.class);
        // Extras alternate between key and value; an odd count would index past the end of the
        // array.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        controller.newIntent(intent);
        if (ShadowDialog.getShownDialogs().size() == shown) return null;
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private Intent clickAction() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that is already true gives a single idle, which lets the activity start
        // posted by the click run.
        TestHost.waitFor(() -> true);
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void eachRouteOpensItsOffer() {
        // a cold start from a notification: the launch intent is routed
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id", "sale");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The launch intent's offer is checked only once the dock exists.
        TestHost.waitFor(() -> controller.get().getFragmentManager().findFragmentById(R.id.dock) != null);
        assertEquals("Sale", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // a newer version first: the update offer, whose action opens the store page
        assertEquals("Update now", route("versionCode", "2", "title", "Update now", "landscape", "com.yowindow.town"));
        Intent store = clickAction();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=yo.app", store.getDataString());

        // the installed version is not older: the landscape offer with the notification's texts
        assertEquals("New landscape", route("versionCode", "1", "title", "New landscape", "message", "Town is here", "landscape", "com.yowindow.town"));
        assertEquals("Town is here", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The title shown is "Americana", not the "ignored" extra, so this landscape's offer title
        // does not come from the intent.
        assertEquals("Americana", route("landscape", "com.yowindow.americana", "title", "ignored"));

        // post ids
        assertEquals("Easter Egg Hunt", route("id", "easterEggHunt"));
        assertEquals("Photo landscapes", route("id", "photoLandscape"));
        // The photo-landscape offer's action opens LandscapeOrganizerActivity with EXTRA_SHOW_NEW
        // set to true.
        Intent organizer = clickAction();
        assertEquals(LandscapeOrganizerActivity.class.getName(), organizer.getComponent().getClassName());
        assertTrue(organizer.getBooleanExtra(LandscapeOrganizerActivity.EXTRA_SHOW_NEW, false));

        // an unknown id, or an intent without notification extras, opens nothing
        assertNull(route("id", "somethingElse"));
        // An intent with none of the routed keys must show no dialog, so route returns null.
        assertNull(route("title", "no notification extras"));
    }
}
