/*
 * Builds the live landscapes row from the organizer's intent: an optional Default tile under a
 * marker key, then one tile per landscape id in the intent's list. A tap turns the key into a
 * LandscapeSelection, replacing the marker with the resolved default landscape id, and fires
 * selectionEvent. The organizer then reads getSelectedItem. setItemSize must run before attach,
 * because attach creates the row with those sizes.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import rs.lib.event.Signal;
import rs.lib.locale.Translator;

import yo.host.Host;

/**
 * The "Live landscapes" card: the Default item and the landscapes the organizer was opened with.
 */
public class NativeLandscapesController {
    /**
     * Tile key of the Default item. A tap maps it back to defaultLandscapeId, so the marker never
     * leaves this class.
     */
    private static final String DEFAULT_KEY = "#default";
    public final Signal changeEvent = new Signal();
    public final Signal selectionEvent = new Signal();
    private int itemWidth;
    private int itemHeight;
    private String landscapeId;
    private String defaultLandscapeId;
    /**
     * Holds the last tapped item and is replaced on every tap; it is null before the first tap.
     */
    private LandscapeSelection selectedItem;
    private TileRow row;

    public void setItemSize(int width, int height) {
        itemWidth = width;
        itemHeight = height;
    }

    /**
     * Highlights the item of this id; null clears the highlight.
     */
    public void setLandscapeId(String id) {
        landscapeId = id;
        if (row != null) row.setSelected(id);
    }

    public void attach(LandscapeOrganizerActivity organizer, View card) {
        Intent intent = organizer.getIntent();
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        // The same items the organizer lists: the default item first, then the intent's ids.
        if (intent.getStringExtra(LandscapeOrganizerActivity.EXTRA_RESOLVED_LOCATION_ID) != null
                && intent.getBooleanExtra(LandscapeOrganizerActivity.EXTRA_SHOW_DEFAULT_LANDSCAPE, false)) {
            String locationId = intent.getStringExtra(LandscapeOrganizerActivity.EXTRA_LOCATION_ID);
            // Takes the landscape currently assigned to the alias location. When none is assigned,
            // the fixed fallback id below is used.
            defaultLandscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(locationId);
            if (defaultLandscapeId == null) defaultLandscapeId = "com.yowindow.village";
            keys.add(DEFAULT_KEY);
            // The title is the translated word followed by the default landscape's own title in
            // parentheses.
            titles.add(Translator.translate("Default") + " (" + TileRow.title(defaultLandscapeId) + ")");
        }
        ArrayList<String> ids = intent.getStringArrayListExtra(LandscapeOrganizerActivity.EXTRA_LANDSCAPES);
        if (ids != null) {
            for (String id : ids) {
                String title = TileRow.title(id);
                // Landscapes the model lists as demos get a translated Demo suffix.
                if (Host.getInstance().getModel().getDemoLandscapes().contains(id)) {
                    title += " (" + Translator.translate("Demo") + ")";
                }
                keys.add(id);
                titles.add(title);
            }
        }
        row = new TileRow(card, itemWidth, itemHeight);
        row.onTap = key -> {
            boolean isDefault = DEFAULT_KEY.equals(key);
            selectedItem = new LandscapeSelection(isDefault, isDefault ? defaultLandscapeId : key);
            selectionEvent.dispatch(null);
        };
        row.setItems(keys, titles);
        // Reapplies a highlight that setLandscapeId set before the row existed.
        row.setSelected(landscapeId);
    }

    public LandscapeSelection getSelectedItem() {
        return selectedItem;
    }

    public void dispose() {
        if (row != null) row.dispose();
        row = null;
    }
}
