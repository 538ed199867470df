/*
 * Holds the organizer's selected landscape id in a LandscapeSelectionModel shared with the photo
 * list, and turns a pick into the organizer's result. applySelection either finishes at once or
 * first asks, through a chooser, which location gets the landscape. It also opens photos in the
 * editor, and on the editor's result it deletes a photo it owns. attach must come first, since
 * nearly every method uses the organizer; dispose drops it. The discovery flag is derived in
 * attach from a preference that attach itself sets, so it is true only on the first opening on a
 * non-TV device.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import rs.lib.DeviceInfo;
import rs.lib.event.Signal;

import yo.host.ui.landscape.helper.LandscapeLocationChooser;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.skyeraser.activity.SkyEraserActivity;

/**
 * The organizer's selected landscape and its result: a picked landscape finishes the organizer
 * with its id and the location that gets it.
 */
public class LandscapeSelectionController {
    /**
     * The organizer applies the editor's result under its own edit request code.
     */
    private static final int REQUEST_CODE_EDIT = 8;
    private static final String PREFS = "landscape_organizer";
    private static final String KEY_DISCOVERED = "discovered";
    public final Signal changeEvent = new Signal();
    private final LandscapeSelectionModel selectionModel = new LandscapeSelectionModel();
    private LandscapeOrganizerActivity organizer;
    private boolean changed;
    private boolean discoveryMode;
    private Uri ownedPhoto;

    public void attach(LandscapeOrganizerActivity organizer) {
        this.organizer = organizer;
        // The gallery and camera hint shows on the first opening of the organizer.
        SharedPreferences prefs = organizer.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        discoveryMode = !DeviceInfo.isTv && !prefs.getBoolean(KEY_DISCOVERED, false);
        // The flag is written straight after it is read, so every later attach reads discovered as
        // true.
        prefs.edit().putBoolean(KEY_DISCOVERED, true).apply();
    }

    /**
     * changeEvent tells the organizer which list shows the id; null (the default item) is not told.
     */
    public void setSelectedLandscapeId(String id) {
        // Null-safe equality check: setting the same id, or null over null, returns without any
        // change or dispatch.
        if (id == null ? selectionModel.landscapeId == null : id.equals(selectionModel.landscapeId)) return;
        selectionModel.landscapeId = id;
        if (id != null) changeEvent.dispatch(null);
    }

    public String getSelectedLandscapeId() {
        return selectionModel.landscapeId;
    }

    public LandscapeSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void setChanged(boolean value) {
        changed = value;
    }

    public void select(LandscapeSelection selection) {
        setSelectedLandscapeId(selection.landscapeId);
        // A null location lets applySelection decide whether the user has to choose where the
        // landscape goes.
        applySelection(selection.landscapeId, null);
    }

    public void unselect(LandscapeSelection selection) {
        // Clears the shared model only when the given item is the selected one; no event fires.
        if (selection.landscapeId.equals(selectionModel.landscapeId)) selectionModel.landscapeId = null;
    }

    /**
     * Finishes with the picked landscape. When the organizer was opened for a location alias that
     * resolved to a city, the user first chooses where to show it: the city or the alias.
     */
    public void applySelection(String id, String locationId) {
        Intent intent = organizer.getIntent();
        String aliasId = intent.getStringExtra(LandscapeOrganizerActivity.EXTRA_LOCATION_ID);
        String cityId = intent.getStringExtra(LandscapeOrganizerActivity.EXTRA_RESOLVED_LOCATION_ID);
        // Finishes at once when a location was already given, when either intent extra is missing,
        // or when the alias resolved to itself. For example, alias "home" with city "paris" goes
        // to the chooser, while alias "paris" with city "paris" finishes directly.
        if (locationId != null || aliasId == null || cityId == null || aliasId.equals(cityId)) {
            finishWithResult(id, locationId, Activity.RESULT_OK);
            return;
        }
        LocationInfo city = LocationInfoCollection.geti().get(cityId);
        // When the city is not in the location collection, its raw id is used as the label.
        String cityName = city != null ? city.getServerInfo().getName() : cityId;
        LandscapeLocationChooser chooser = new LandscapeLocationChooser(cityName);
        // The result is sent only from the chooser's callback. It carries aliasId when the chooser
        // reports the current-location option, and cityId otherwise.
        chooser.show(organizer, () -> finishWithResult(id,
                chooser.isCurrentLocationOption() ? aliasId : cityId, Activity.RESULT_OK)).show();
    }

    /**
     * The result: "landscapeId" (null is the default), "locationId" (null is the resolved
     * location) and "changed" (the user's landscapes changed).
     */
    public void finishWithResult(String id, String locationId, int resultCode) {
        Intent data = new Intent();
        data.putExtra("landscapeId", id);
        data.putExtra("locationId", locationId);
        // changed is whatever setChanged last set, and false until then.
        data.putExtra("changed", changed);
        organizer.setResult(resultCode, data);
        // setResult must come before finish for the caller to receive the data.
        organizer.finish();
    }

    public boolean isDiscoveryMode() {
        return discoveryMode;
    }

    public void setDiscoveryMode(boolean value) {
        discoveryMode = value;
    }

    /**
     * Opens the photo in the editor. A photo the organizer made (the camera's) is deleted once the
     * editor has copied it.
     */
    public void openPhoto(Uri uri, boolean fromCamera, boolean ownsPhoto) {
        // Only an owned photo is remembered, and it replaces any earlier one. A photo the
        // organizer does not own is never deleted.
        ownedPhoto = ownsPhoto ? uri : null;
        organizer.startActivityForResult(SkyEraserActivity.createPhotoIntent(organizer, uri), REQUEST_CODE_EDIT);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and a missing owned photo, are ignored. The photo is deleted
        // whatever resultCode the editor returned.
        if (requestCode != REQUEST_CODE_EDIT || ownedPhoto == null) return;
        try {
            organizer.getContentResolver().delete(ownedPhoto, null, null);
        } catch (RuntimeException e) {
            // a file:// photo (before Android 7) has no provider
            new java.io.File(ownedPhoto.getPath()).delete();
        }
        // Cleared so that a later edit result does not try to delete the same photo again.
        ownedPhoto = null;
    }

    /**
     * The chooser is a dialog, which handles back itself.
     */
    public boolean handleBackPressed() {
        return false;
    }

    public void dispose() {
        organizer = null;
    }
}
