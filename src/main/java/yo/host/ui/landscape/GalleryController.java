/*
 * Launches an image picker for the organizer activity under the organizer's photo request code.
 * The chosen image therefore comes back through that activity's onActivityResult, not through this
 * class. dispose drops the activity, so open must not be called afterwards.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the system photo picker; the organizer gets the photo as BROWSE_FOR_PHOTO_REQUEST_CODE's
 * result.
 */
public class GalleryController {
    /**
     * Set by the caller; the picker's result carries no listener call.
     */
    public interface Listener {
    }

    /**
     * 3 is the plain system picker (GET_CONTENT); any other mode picks from the image library.
     */
    public int mode;
    private Activity activity;
    private Listener listener;
    private String selectedPath;

    public GalleryController(Activity activity) {
        this.activity = activity;
    }

    /**
     * The file:// id of the selected user landscape.
     */
    public void setSelectedPath(String fileUrl) {
        selectedPath = fileUrl;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void open() {
        Intent intent = new Intent(mode == 3 ? Intent.ACTION_GET_CONTENT : Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, LandscapeOrganizerActivity.BROWSE_FOR_PHOTO_REQUEST_CODE);
    }

    public void dispose() {
        activity = null;
    }
}
