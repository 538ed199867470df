/*
 * Keeps the user's landscapes as a list of LandscapeInfo and mirrors it into a TileRow built in
 * init. Every mutation calls update to rebuild the tiles, then dispatches the matching signals.
 * Loading happens elsewhere: refresh only fires onLoadRequest, and whoever answers calls
 * setUserLandscapes. The changed flag records removals and moves until confirm clears it.
 * saveState and loadState carry the selection and the loaded flag across recreation. setEditable
 * has to be called before init, while selectable and paused are read at each tap.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Signal;
import rs.lib.locale.Translator;

import yo.host.ui.landscape.helper.ItemSizeCalculator;
import yo.lib.skyeraser.util.FileUtil;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * The "My landscapes" list: the user's landscapes loaded from storage. A tap selects one; a long
 * tap on an editable list removes one, with its folder, after the user confirms.
 */
public class LandscapeListController {
    private static final String KEY_SELECTION = "user_landscape_selection";
    private static final String KEY_LOADED = "user_landscapes_loaded";
    public final Signal onItemSelect = new Signal();
    public final Signal onItemOpen = new Signal();
    public final Signal onItemRemove = new Signal();
    public final Signal onListChange = new Signal();
    public final Signal onLayoutChange = new Signal();
    public final Signal onLoadRequest = new Signal();
    public final Signal onRestoreFinish = new Signal();
    private List<LandscapeInfo> landscapes = new ArrayList<>();
    private boolean editable;
    private boolean selectable;
    private boolean loaded;
    private boolean paused;
    private boolean changed;
    private String selection;
    private Activity activity;
    private TileRow row;

    public void setEditable(boolean value) {
        editable = value;
    }

    public void setSelectable(boolean value) {
        selectable = value;
    }

    public void init(Activity activity, ViewGroup card) {
        this.activity = activity;
        // Tiles are square; both sides come from ItemSizeCalculator.
        int size = ItemSizeCalculator.computeItemSize(activity);
        row = new TileRow(card, size, size);
        row.onTap = id -> {
            // A tap on a list that is not selectable, or is paused, is dropped: neither the
            // selection nor onItemSelect changes.
            if (!selectable || paused) return;
            setLandscapeId(id);
            onItemSelect.dispatch(null);
        };
        // The long tap is wired only here. Calling setEditable after init therefore leaves this
        // row without removal.
        if (editable) row.onLongTap = this::confirmRemove;
        update();
    }

    private void confirmRemove(String id) {
        if (paused) return;
        new AlertDialog.Builder(activity)
                .setMessage(Translator.translate("Remove the landscape?"))
                .setNegativeButton(Translator.translate("Cancel"), null)
                .setPositiveButton(Translator.translate("Remove"), (dialog, which) -> remove(id))
                .show();
    }

    private void remove(String id) {
        // Only the first item with the id is removed. The return right after the removal keeps the
        // loop from going on over the modified list.
        for (LandscapeInfo info : landscapes) {
            if (!info.getId().equals(id)) continue;
            landscapes.remove(info);
            // The landscape's folder at its local path is deleted from storage before the signals
            // fire.
            FileUtil.deleteRecursive(new File(info.getLocalPath()));
            // When the removed landscape was the selected one, the selection is cleared so the
            // rebuilt row highlights nothing.
            if (id.equals(selection)) selection = null;
            changed = true;
            update();
            // onItemRemove fires before onListChange, and both fire after the row has been
            // rebuilt.
            onItemRemove.dispatch(null);
            onListChange.dispatch(null);
            return;
        }
    }

    private void update() {
        // Before init there is no row. The list is still kept and gets shown when init calls
        // update.
        if (row == null) return;
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        for (LandscapeInfo info : landscapes) {
            ids.add(info.getId());
            // A landscape without a manifest shows its id as its title.
            titles.add(info.getManifest() != null ? info.getManifest().getName() : info.getId());
        }
        row.setItems(ids, titles);
        row.setSelected(selection);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public List<LandscapeInfo> getUserLandscapes() {
        return landscapes;
    }

    /**
     * The landscapes found in storage: every load ends a restore.
     */
    public void setUserLandscapes(List<LandscapeInfo> list) {
        // loaded is set before the signals fire, so onListChange and onRestoreFinish listeners
        // already see isLoaded as true.
        loaded = true;
        setLandscapes(list);
        onRestoreFinish.dispatch(null);
    }

    public void setLandscapes(List<LandscapeInfo> list) {
        landscapes = list;
        update();
        onListChange.dispatch(null);
    }

    /**
     * Asks for the landscapes in storage again.
     */
    public void refresh() {
        onLoadRequest.dispatch(null);
    }

    /**
     * A paused list ignores taps; its selection stays.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * The editor's results are applied by the organizer.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void saveState(Bundle bundle) {
        bundle.putString(KEY_SELECTION, selection);
        bundle.putBoolean(KEY_LOADED, loaded);
    }

    public void loadState(Bundle bundle) {
        setLandscapeId(bundle.getString(KEY_SELECTION));
        // Asks for a reload only when the saved state had been loaded and this instance has not
        // been loaded yet. The restored selection is highlighted once the row exists.
        if (bundle.getBoolean(KEY_LOADED) && !loaded) refresh();
    }

    public void setPosition(int oldPosition, int position) {
        // Removing at oldPosition first shifts the later items, so position indexes the shortened
        // list. For example, [a, b, c] with (0, 2) removes a to give [b, c], then inserts it at 2,
        // giving [b, c, a].
        landscapes.add(position, landscapes.remove(oldPosition));
        changed = true;
        update();
        onListChange.dispatch(null);
    }

    public void setLandscapeId(String id) {
        selection = id;
        if (row != null) row.setSelected(id);
    }

    public String getSelection() {
        return selection;
    }

    public boolean hasChanges() {
        return changed;
    }

    public void clearSelection() {
        setLandscapeId(null);
    }

    public void confirm() {
        changed = false;
    }

    public List<LandscapeInfo> getLandscapes() {
        return landscapes;
    }

    /**
     * Fires no signals and leaves the changed flag as it is.
     */
    public void reset() {
        loaded = false;
        selection = null;
        landscapes = new ArrayList<>();
        update();
    }

    public void dispose() {
        // Takes the row's views off the card. Because row becomes null, later updates do nothing.
        if (row != null) row.dispose();
        row = null;
        activity = null;
    }
}
