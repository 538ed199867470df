/*
 * A BaseLandscapeFragment whose row lists ids gathered through setLandscapeId. Each new id that
 * the landscape collection knows goes to the front, and ids are never removed. A tap records the
 * selection and dispatches onItemSelect, which the base class relays to the organizer.
 */
package yo.host.ui.landscape;

import java.util.ArrayList;

import yo.app.R;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The "Recent" card: landscapes that are neither native, server nor editable ones (such as local
 * landscapes with a sky mask). It lists those the organizer has shown in it, newest first.
 */
public class RemoteLandscapesController extends BaseLandscapeFragment {
    private final ArrayList<String> ids = new ArrayList<>();
    private String selection;
    private LandscapeOrganizerActivity organizer;
    private TileRow row;

    public void attach(LandscapeOrganizerActivity organizer) {
        this.organizer = organizer;
        // itemWidth and itemHeight come from the base class's setItemSize, which must run before
        // attach.
        row = new TileRow(organizer.findViewById(R.id.imported_landscape_card), itemWidth, itemHeight);
        row.onTap = id -> {
            selection = id;
            onItemSelect.dispatch(null);
        };
        update();
        // Nothing to load: the list is ready at once.
        onListChange.dispatch(null);
    }

    public void setLandscapeId(String id) {
        selection = id;
        // For example, ids [b] followed by setLandscapeId("a") give [a, b]. Setting "b" again only
        // moves the highlight. A null id, or one the collection does not know, is selected but not
        // listed.
        if (id != null && !ids.contains(id) && LandscapeInfoCollection.geti().get(id) != null) ids.add(0, id);
        update();
    }

    private void update() {
        if (row == null) return;
        ArrayList<String> titles = new ArrayList<>();
        for (String id : ids) titles.add(TileRow.title(id));
        row.setItems(ids, titles);
        row.setSelected(selection);
    }

    @Override
    public String getSelection() {
        return selection;
    }

    public void showSelection() {
        // Scrolls to the card only when something is selected.
        if (selection != null) organizer.scrollTo(organizer.findViewById(R.id.imported_landscape_card));
    }

    public void dispose() {
        if (row != null) row.dispose();
        row = null;
    }
}
