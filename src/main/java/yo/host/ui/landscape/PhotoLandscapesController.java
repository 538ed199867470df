/*
 * Shows the photo landscapes the server lists for one location. refresh looks up the location set
 * by setLocationId and resolves each item's short id to a full landscape url. It registers a
 * placeholder LandscapeInfo for any id the collection lacks, then fills the row. A tap fires
 * unselectEvent for the landscape already in the shared selection model, or selectEvent otherwise;
 * getSelectedItem holds the tapped item either way. setSelectionModel and setItemSize must come
 * before attach, and attach before start, since refresh does nothing without a row.
 */
package yo.host.ui.landscape;

import android.net.Uri;

import java.util.ArrayList;

import rs.lib.event.Signal;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManifest;

/**
 * The "Nearby" card: the server photo landscapes of the location the organizer was opened for.
 */
public class PhotoLandscapesController {
    public interface OnRequestListener {
        void onRequest();
    }

    public final Signal selectEvent = new Signal();
    public final Signal unselectEvent = new Signal();
    /**
     * Shared with LandscapeSelectionController and read on every tap, so it must be set before the
     * first tap.
     */
    private LandscapeSelectionModel selectionModel;
    private OnRequestListener onRequestListener;
    private int itemWidth;
    private int itemHeight;
    private String landscapeId;
    private String locationId;
    private LandscapeSelection selectedItem;
    private LandscapeOrganizerActivity organizer;
    private TileRow row;

    public void setSelectionModel(LandscapeSelectionModel model) {
        selectionModel = model;
    }

    public void setOnRequestListener(OnRequestListener listener) {
        onRequestListener = listener;
    }

    public void setItemSize(int width, int height) {
        itemWidth = width;
        itemHeight = height;
    }

    public void setLandscapeId(String id) {
        landscapeId = id;
        if (row != null) row.setSelected(id);
    }

    public void setLocationId(String id) {
        locationId = id;
    }

    public void attach(LandscapeOrganizerActivity organizer) {
        this.organizer = organizer;
        row = new TileRow(organizer.findViewById(R.id.photo_landscape_card), itemWidth, itemHeight);
        row.onTap = id -> {
            selectedItem = new LandscapeSelection(false, id);
            // A tap on the selected landscape unselects it.
            if (id.equals(selectionModel.landscapeId)) {
                // Only this row's highlight is cleared here; updating the shared model is left to
                // the unselectEvent listener.
                setLandscapeId(null);
                unselectEvent.dispatch(null);
            } else {
                selectEvent.dispatch(null);
            }
        };
    }

    public void start() {
        refresh();
    }

    /**
     * Starts with the card in view, where the newly arrived landscapes are.
     */
    public void startNew() {
        start();
        // start fills the row first, so the scroll targets a card that already holds its tiles.
        organizer.scrollTo(organizer.findViewById(R.id.photo_landscape_card));
    }

    public void refresh() {
        if (row == null) return;
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        // A null location id, an unknown location, or a location without server items all give an
        // empty row.
        LocationInfo location = locationId == null ? null : LocationInfoCollection.geti().get(locationId);
        ServerLocationInfo.LandscapeItem[] items = location == null ? null : location.getServerInfo().getLandscapeItems();
        if (items != null) {
            LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
            for (ServerLocationInfo.LandscapeItem item : items) {
                String id = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
                // When the server gives no name, the short id is used as the title.
                String title = item.name != null ? item.name : item.shortId;
                // The organizer's selection looks the landscape up in the collection.
                if (collection.get(id) == null) {
                    LandscapeInfo info = new LandscapeInfo(Uri.parse(id));
                    info.setManifest(new LandscapeManifest(title));
                    // A placeholder is registered only when the id is missing, so a landscape
                    // already in the collection keeps its own info and manifest.
                    collection.put(info);
                }
                ids.add(id);
                titles.add(title);
            }
        }
        row.setItems(ids, titles);
        // Keeps the highlight set by setLandscapeId across refreshes.
        row.setSelected(landscapeId);
    }

    public LandscapeSelection getSelectedItem() {
        return selectedItem;
    }

    /**
     * Nothing of this list opens over the screen, so back is never consumed here.
     */
    public boolean handleBackPressed() {
        return false;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void dispose() {
        if (row != null) row.dispose();
        row = null;
        organizer = null;
    }
}
