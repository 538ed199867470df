/*
 * Drives the landscape organizer screen through its intents and views. It covers picking built-in,
 * default and nearby photo landscapes, and the back key with the first-run hint. It covers the
 * storage permission with its Retry dialog, and gallery and camera photos that pass through the
 * sky editor to become user landscapes. It covers restoring user landscape folders from storage.
 * From the main screen, it covers the chooser that decides whether the city or the current
 * location gets the picked landscape. Helpers build the intent, find tiles by title and check the
 * result the organizer finished with.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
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

import rs.lib.json.JsonUtil;

import yo.TestHost;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.HostStartTest;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.LandscapeStorage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The organizer, restoring user landscapes, and where to show the landscape (the only test
 * here with MainActivity: one instance per JVM).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.class)
public class LandscapeOrganizerActivityTest {
    /**
     * Innsbruck serves as both the location and its resolved id. New York offers a nearby photo
     * landscape. Prague is the city named first in the main screen's chooser.
     */
    private static final String INNSBRUCK = "gn:2775220";
    private static final String NEW_YORK = "gn:5128581";
    private static final String PRAGUE = "gn:3067696";

    @Before
    public void hintAlreadySeen() {
        // Marks the hint as already discovered, so most tests open with it hidden; the tests about
        // the hint clear these preferences first.
        RuntimeEnvironment.getApplication().getSharedPreferences("landscape_organizer", 0).edit().putBoolean("discovered", true).commit();
    }

    /**
     * Every opening offers the same three built-in landscapes, with Valley selected and the
     * Default item shown; only the two location ids vary.
     */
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
        // setup() takes the activity through create, start and resume, so its views exist and are
        // laid out before the test clicks them.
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
        // Only TextViews carrying a tag count as tiles, so plain labels are passed over. The match
        // is a prefix, so "Valley" does not find "Default (Valley)". The search is depth-first and
        // returns the first match.
        if (view instanceof TextView && view.getTag() != null && ((TextView) view).getText().toString().startsWith(title)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A null id means the extra must be absent from the result intent.
     */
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
        // Valley is selected because the intent names it as the selected landscape.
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
        // The picked nearby landscape must be registered in the collection under this URL and
        // returned as its id.
        String url = "http://landscape.server.example/photo/150";
        assertNotNull(LandscapeInfoCollection.geti().get(url));
        assertResult(activity, Activity.RESULT_OK, url, null);
    }

    @Test
    public void backClosesTheHintThenCancels() {
        // Clears the discovered flag so the hint shows on this opening.
        RuntimeEnvironment.getApplication().getSharedPreferences("landscape_organizer", 0).edit().clear().commit();
        LandscapeOrganizerActivity activity = open(intent(INNSBRUCK, INNSBRUCK));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_hide_view).getVisibility());
        // The first back press only closes the hint, and the second cancels the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertResult(activity, Activity.RESULT_CANCELED, null, null);
        // the hint shows on the first opening only
        activity = open(intent(INNSBRUCK, INNSBRUCK));
        // The hint is not shown again, so the first opening stored that it was seen.
        assertEquals(View.GONE, activity.findViewById(R.id.grid_hide_view).getVisibility());
    }

    @Test
    public void deniedStoragePermissionShowsRationaleWithRetry() {
        LandscapeOrganizerActivity activity = open(intent(INNSBRUCK, INNSBRUCK));
        // Without a grant, tapping the gallery asks for the storage permission instead of opening
        // a picker.
        activity.findViewById(R.id.device_gallery).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Delivers a denial to the activity, as the system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A permission required to open files", shadowOf(rationale).getMessage().toString());
        Button retry = rationale.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Retry", retry.getText().toString());

        // Grants the permission before Retry, so the repeated check passes and the picker opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        retry.performClick();
        // The picker start is posted, so the looper is idled before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The request code ties the picker's result to the organizer's photo handling.
        assertEquals(LandscapeOrganizerActivity.BROWSE_FOR_PHOTO_REQUEST_CODE, picker.requestCode);
    }

    @Test
    public void galleryExtraOpensTheGalleryOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class,
                intent(INNSBRUCK, INNSBRUCK).putExtra("extra_open_gallery", true)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
        // back from the gallery, also into a recreated screen: it is not opened again
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    /**
     * The editor the organizer started: Done, and its result back to the organizer.
     */
    private static void editorDone(Activity organizer) {
        // The next activity the organizer started must be the sky editor, and its intent is reused
        // to build the editor so it sees the same extras.
        Intent editorIntent = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(SkyEraserActivity.class.getName(), editorIntent.getComponent().getClassName());
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, editorIntent).setup().get();
        ViewGroup content = editor.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Hands the editor's result back to the organizer, which then finishes with the new
        // landscape.
        shadowOf(organizer).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    /**
     * The new user landscape the organizer finished with, holding the photo's bytes.
     */
    private static void assertNewUserLandscape(Activity organizer, byte[] photo) throws Exception {
        // The id is taken from the result and then checked by assertResult; it is a file URI whose
        // path is the landscape folder.
        String id = shadowOf(organizer).getResultIntent().getStringExtra("landscapeId");
        assertResult(organizer, Activity.RESULT_OK, id, null);
        assertTrue(shadowOf(organizer).getResultIntent().getBooleanExtra("changed", false));
        assertTrue(LandscapeInfoCollection.geti().get(id).isEditable());
        File folder = new File(Uri.parse(id).getPath());
        // The folder must sit directly in the user landscapes directory, and its photo.jpg must
        // hold exactly the bytes that were picked or captured.
        assertEquals(new File(new LandscapeStorage(organizer).getDirPath(LandscapeStorage.USER_LANDSCAPES)), folder.getParentFile());
        assertArrayEquals(photo, Files.readAllBytes(new File(folder, "photo.jpg").toPath()));
    }

    @Test
    public void galleryAndCameraPhotosBecomeUserLandscapesThroughTheEditor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LandscapeOrganizerActivity activity = open(intent(INNSBRUCK, INNSBRUCK));
        activity.findViewById(R.id.device_gallery).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Returns the temp file as the picked content.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        editorDone(activity);
        assertNewUserLandscape(activity, new byte[]{1, 2, 3});

        // a camera app writes the photo to the organizer's FileProvider URI
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity = open(intent(INNSBRUCK, INNSBRUCK));
        activity.findViewById(R.id.camera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera gets a content URI to write into, not a file URI.
        assertEquals("content", output.getScheme());
        // Acts as the camera: writes two bytes through the content resolver, then returns
        // RESULT_OK with no data, because the photo is already at the output URI.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{4, 5});
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        editorDone(activity);
        assertNewUserLandscape(activity, new byte[]{4, 5});
    }

    @Test
    public void restoreListsAndRegistersUserLandscapes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = new File(new LandscapeStorage(RuntimeEnvironment.getApplication()).getDirPath(LandscapeStorage.USER_LANDSCAPES));
        // Two empty folders in user landscape storage are what restore is expected to find and
        // list.
        File alps = new File(dir, "Alps9");
        File beach = new File(dir, "Beach9");
        assertTrue(alps.mkdirs() && beach.mkdirs());
        LandscapeOrganizerActivity activity = open(intent(INNSBRUCK, INNSBRUCK));
        activity.findViewById(R.id.restore_button).performClick();
        // Restore finishes asynchronously, and the Beach9 tile appearing shows the listing is
        // done.
        TestHost.waitFor(() -> find(activity.findViewById(R.id.user_landscape_card), "Beach9") != null);
        assertEquals("Your landscapes restored", ShadowToast.getTextOfLatestToast());
        // The restore button is hidden after a successful restore.
        assertEquals(View.GONE, activity.findViewById(R.id.restore_button).getVisibility());
        // A restored landscape's id is its folder's file URI, and its name is the folder name.
        String id = Uri.fromFile(alps).toString();
        assertEquals("Alps9", LandscapeInfoCollection.geti().get(id).getManifest().getName());

        tile(activity, R.id.user_landscape_card, "Alps9").performClick();
        assertResult(activity, Activity.RESULT_OK, id, null);
    }

    @Test
    public void recreationKeepsTheRestoredListAndTheHint() {
        // Clears the hint flag, so the recreated screen must also keep showing the hint.
        RuntimeEnvironment.getApplication().getSharedPreferences("landscape_organizer", 0).edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(new File(new LandscapeStorage(RuntimeEnvironment.getApplication()).getDirPath(LandscapeStorage.USER_LANDSCAPES), "Lake9").mkdirs());
        ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent(INNSBRUCK, INNSBRUCK)).setup();
        controller.get().findViewById(R.id.restore_button).performClick();
        TestHost.waitFor(() -> find(controller.get().findViewById(R.id.user_landscape_card), "Lake9") != null);

        // Recreation must rebuild the restored list and keep the restore button hidden and the
        // hint visible, without another restore tap.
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
        // With no folders in storage, the restore ends with this toast instead of tiles.
        TestHost.waitFor(() -> "No landscapes found".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The main screen's menu opens the organizer for the home alias; the landscape picked there is
     * answered in the chooser (0 the city, 1 the current location) and handed back to the main
     * screen. Returns the organizer, finished.
     */
    private static LandscapeOrganizerActivity pickFromMainScreen(MainActivity main, String tile, int option) {
        // The menu item starts the organizer for a result, and the same intent is used both to
        // open it and to return its result to the main screen.
        shadowOf(main).clickMenuItem(R.id.landscape_organizer);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        LandscapeOrganizerActivity organizer = open(intent);
        if (tile != null) {
            tile(organizer, R.id.native_landscapes_card, tile).performClick();
        } else {
            // With no tile given, the current landscape must be editable, so Edit is visible and
            // the editor is used instead of a pick.
            assertEquals(View.VISIBLE, organizer.findViewById(R.id.edit).getVisibility());
            organizer.findViewById(R.id.edit).performClick();
            editorDone(organizer);
        }
        // The organizer does not finish on the pick; it waits for the chooser's answer first.
        assertFalse(organizer.isFinishing());
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the chooser must be the city, Prague.
        assertEquals("Prague", ((rs.lib.ui.PropertyItem) chooser.getListView().getAdapter().getItem(0)).title);
        chooser.getListView().performItemClick(null, option, option);
        // Delivers the organizer's result to the main screen, as the system would.
        shadowOf(main).receiveResult(intent, shadowOf(organizer).getResultCode(), shadowOf(organizer).getResultIntent());
        return organizer;
    }

    @Test
    public void chooserAnswerFromTheMainScreenDecidesTheLocation() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the dock fragment to show that the main screen has finished starting.
        TestHost.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.dock) != null);
        HostModel model = Host.getInstance().getModel();
        LocationInfo prague = LocationInfoCollection.geti().get(PRAGUE);

        // the current location keeps its own landscape, saved beside the home
        pickFromMainScreen(main, "Seaside", 1);
        assertEquals("com.yowindow.seaside", model.getLandscapeIdForLocation(Location.ID_HOME));
        assertEquals("com.yowindow.town", prague.getLandscapeId());
        TestHost.waitFor(() -> "com.yowindow.seaside".equals(JsonUtil.getString(HostStartTest.readOptions(main), "recentLocations/homeLandscape")));

        // the city gets it, and the alias shows the city's
        pickFromMainScreen(main, "Valley", 0);
        assertEquals("com.yowindow.valley", prague.getLandscapeId());
        assertEquals("com.yowindow.valley", model.getLandscapeIdForLocation(Location.ID_HOME));
        TestHost.waitFor(() -> JsonUtil.getString(HostStartTest.readOptions(main), "recentLocations/homeLandscape") == null);

        // the user's own landscape can be edited from the main screen's organizer
        File folder = new File(new LandscapeStorage(main).getDirPath(LandscapeStorage.USER_LANDSCAPES), "Mine");
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "photo.jpg").toPath(), new byte[]{6});
        LandscapeInfo mine = new LandscapeInfo(Uri.fromFile(folder));
        LandscapeInfoCollection.geti().put(mine);
        prague.setLandscapeId(mine.getId());
        LandscapeOrganizerActivity organizer = pickFromMainScreen(main, null, 0);
        // Editing finishes with the same id, Prague as the location id, and changed set.
        assertResult(organizer, Activity.RESULT_OK, mine.getId(), PRAGUE);
        assertTrue(shadowOf(organizer).getResultIntent().getBooleanExtra("changed", false));
    }
}
