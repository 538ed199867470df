package yo.host.ui.landscape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import yo.TestHost;
import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.LandscapeStorage;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * J8 the organizer, J9 restoring user landscapes, J10 where to show the landscape.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.class)
public class LandscapeOrganizerActivityTest {
    private static final String INNSBRUCK = "gn:2775220";
    private static final String NEW_YORK = "gn:5128581";

    @Before
    public void hintAlreadySeen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("landscape_organizer", 0).edit().putBoolean("discovered", true).commit();
    }

    private static Intent intent(String locationId, String resolvedId) {
        return new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class)
                .putExtra(LandscapeOrganizerActivity.EXTRA_LOCATION_ID, locationId)
                .putExtra(LandscapeOrganizerActivity.EXTRA_RESOLVED_LOCATION_ID, resolvedId)
                .putExtra(LandscapeOrganizerActivity.EXTRA_SELECTED_LANDSCAPE_ID, "com.yowindow.valley")
                .putExtra(LandscapeOrganizerActivity.EXTRA_SHOW_DEFAULT_LANDSCAPE, true)
                .putStringArrayListExtra(LandscapeOrganizerActivity.EXTRA_LANDSCAPES,
                        new ArrayList<>(Arrays.asList("com.yowindow.village", "com.yowindow.town", "com.yowindow.valley")));
    }

    private static LandscapeOrganizerActivity open(Intent intent) {
        return Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
    }

    /**
     * The tile in the card whose title starts with the text.
     */
    private static View tile(Activity activity, int cardId, String title) {
        View found = find(activity.findViewById(cardId), title);
        assertNotNull("no tile " + title, found);
        return found;
    }

    private static View find(View view, String title) {
        if (view instanceof TextView && view.getTag() != null && ((TextView) view).getText().toString().startsWith(title)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    private static void assertResult(Activity activity, int code, String landscapeId, String locationId) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(code, shadow.getResultCode());
        assertEquals(landscapeId, shadow.getResultIntent().getStringExtra("landscapeId"));
        assertEquals(locationId, shadow.getResultIntent().getStringExtra("locationId"));
    }

    @Test
    public void pickedLandscapeFinishesWithItsId() {
        LandscapeOrganizerActivity activity = open(intent(INNSBRUCK, INNSBRUCK));
        assertTrue(tile(activity, R.id.native_landscapes_card, "Valley").isSelected());
        tile(activity, R.id.native_landscapes_card, "Town").performClick();
        assertResult(activity, Activity.RESULT_OK, "com.yowindow.town", null);

        // the Default item gives no id
        activity = open(intent(INNSBRUCK, INNSBRUCK));
        tile(activity, R.id.native_landscapes_card, "Default (Valley)").performClick();
        assertResult(activity, Activity.RESULT_OK, null, null);

        // a Nearby photo landscape of the location is registered and picked by its URL
        activity = open(intent(NEW_YORK, NEW_YORK));
        tile(activity, R.id.photo_landscape_card, "Liberty Statue").performClick();
        String url = "http://landscape.server.example/photo/150";
        assertNotNull(LandscapeInfoCollection.geti().get(url));
        assertResult(activity, Activity.RESULT_OK, url, null);
    }

    @Test
    public void backClosesTheHintThenCancels() {
        RuntimeEnvironment.getApplication().getSharedPreferences("landscape_organizer", 0).edit().clear().commit();
        LandscapeOrganizerActivity activity = open(intent(INNSBRUCK, INNSBRUCK));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_hide_view).getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertResult(activity, 0, null, null);
        // the hint shows on the first opening only
        activity = open(intent(INNSBRUCK, INNSBRUCK));
        assertEquals(View.GONE, activity.findViewById(R.id.grid_hide_view).getVisibility());
    }

    @Test
    public void deniedStoragePermissionShowsRationaleWithRetry() {
        LandscapeOrganizerActivity activity = open(intent(INNSBRUCK, INNSBRUCK));
        activity.findViewById(R.id.device_gallery).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A permission required to open files", shadowOf(rationale).getMessage().toString());
        Button retry = rationale.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Retry", retry.getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(LandscapeOrganizerActivity.BROWSE_FOR_PHOTO_REQUEST_CODE, picker.requestCode);
    }

    @Test
    public void galleryPhotoBecomesAUserLandscapeThroughTheEditor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LandscapeOrganizerActivity activity = open(intent(INNSBRUCK, INNSBRUCK));
        activity.findViewById(R.id.device_gallery).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent editorIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SkyEraserActivity.class.getName(), editorIntent.getComponent().getClassName());
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, editorIntent).setup().get();
        ViewGroup content = editor.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(activity).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        String id = shadowOf(activity).getResultIntent().getStringExtra("landscapeId");
        assertResult(activity, Activity.RESULT_OK, id, null);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("changed", false));
        assertTrue(LandscapeInfoCollection.geti().get(id).isEditable());
        File folder = new File(Uri.parse(id).getPath());
        assertEquals(new File(new LandscapeStorage(activity).getDirPath(1)), folder.getParentFile());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(folder, "photo.jpg").toPath()));
    }

    @Test
    public void restoreListsAndRegistersUserLandscapes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = new File(new LandscapeStorage(RuntimeEnvironment.getApplication()).getDirPath(1));
        File alps = new File(dir, "Alps9");
        File beach = new File(dir, "Beach9");
        assertTrue(alps.mkdirs() && beach.mkdirs());
        LandscapeOrganizerActivity activity = open(intent(INNSBRUCK, INNSBRUCK));
        activity.findViewById(R.id.restore_button).performClick();
        TestHost.waitFor(() -> find(activity.findViewById(R.id.user_landscape_card), "Beach9") != null);
        assertEquals("Your landscapes restored", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.restore_button).getVisibility());
        String id = Uri.fromFile(alps).toString();
        assertEquals("Alps9", LandscapeInfoCollection.geti().get(id).getManifest().getName());

        tile(activity, R.id.user_landscape_card, "Alps9").performClick();
        assertResult(activity, Activity.RESULT_OK, id, null);
    }

    @Test
    public void recreationKeepsTheRestoredListAndTheHint() {
        RuntimeEnvironment.getApplication().getSharedPreferences("landscape_organizer", 0).edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(new File(new LandscapeStorage(RuntimeEnvironment.getApplication()).getDirPath(1), "Lake9").mkdirs());
        ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent(INNSBRUCK, INNSBRUCK)).setup();
        controller.get().findViewById(R.id.restore_button).performClick();
        TestHost.waitFor(() -> find(controller.get().findViewById(R.id.user_landscape_card), "Lake9") != null);

        controller.recreate();
        LandscapeOrganizerActivity activity = controller.get();
        TestHost.waitFor(() -> find(activity.findViewById(R.id.user_landscape_card), "Lake9") != null);
        assertEquals(View.GONE, activity.findViewById(R.id.restore_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_hide_view).getVisibility());
    }

    @Test
    public void restoreOfEmptyStorageSaysNoneFound() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LandscapeOrganizerActivity activity = open(intent(INNSBRUCK, INNSBRUCK));
        activity.findViewById(R.id.restore_button).performClick();
        TestHost.waitFor(() -> "No landscapes found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chooserAnswerPicksTheLocation() {
        // opened for home, which resolved to New York: the city or home gets the landscape
        String[] expected = {NEW_YORK, Location.ID_HOME};
        for (int option = 0; option < 2; option++) {
            LandscapeOrganizerActivity activity = open(intent(Location.ID_HOME, NEW_YORK));
            tile(activity, R.id.native_landscapes_card, "Village").performClick();
            assertFalse(activity.isFinishing());
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("New York", ((rs.lib.ui.PropertyItem) chooser.getListView().getAdapter().getItem(0)).title);
            chooser.getListView().performItemClick(null, option, option);
            assertResult(activity, Activity.RESULT_OK, "com.yowindow.village", expected[option]);
        }
    }
}
