/*
 * Adds a horizontal scroll view holding a LinearLayout to the given card. Each setItems call
 * recreates one TextView tile per key, with the key stored as the tile's tag. Taps and long taps
 * report the tapped key through the listeners. The selected key is kept in a field, so it survives
 * a rebuild. dispose removes only the scroll view, leaving the card to its owner.
 */
package yo.host.ui.landscape;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import rs.lib.locale.Translator;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * A row of landscape tiles that a list appends to its card. A tile is a plain placeholder showing
 * its title; the selected one has another colour.
 */
class TileRow {
    interface Listener {
        void onTap(String key);
    }

    Listener onTap;
    Listener onLongTap;
    private final ViewGroup card;
    private final HorizontalScrollView scrollView;
    private final LinearLayout row;
    private final int width;
    private final int height;
    private String selected;

    TileRow(View card, int width, int height) {
        // The card must be a ViewGroup, or this cast throws.
        this.card = (ViewGroup) card;
        this.width = width;
        this.height = height;
        scrollView = new HorizontalScrollView(card.getContext());
        row = new LinearLayout(card.getContext());
        scrollView.addView(row);
        this.card.addView(scrollView);
    }

    static String title(String landscapeId) {
        LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
        // Unknown ids, and ids without a manifest, use the id itself as the title; manifest names
        // go through the translator.
        if (info == null || info.getManifest() == null) return landscapeId;
        return Translator.translate(info.getManifest().getName());
    }

    void setItems(List<String> keys, List<String> titles) {
        row.removeAllViews();
        // Keys and titles are paired by index, so titles must be at least as long as keys.
        for (int i = 0; i < keys.size(); i++) {
            TextView tile = new TextView(row.getContext());
            tile.setText(titles.get(i));
            tile.setTag(keys.get(i));
            tile.setTextColor(Color.WHITE);
            tile.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            tile.setPadding(8, 8, 8, 8);
            // onTap is read at click time, so it may be set after the tiles are built.
            tile.setOnClickListener(v -> {
                if (onTap != null) onTap.onTap((String) v.getTag());
            });
            // onLongTap is read while the tiles are built, so it must be set before setItems to
            // have effect. Returning true consumes the long click, so no tap follows it.
            if (onLongTap != null) {
                tile.setOnLongClickListener(v -> {
                    onLongTap.onTap((String) v.getTag());
                    return true;
                });
            }
            // The tile size is used in pixels as given; the margin and padding of 8 are fixed
            // pixel values too.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.rightMargin = 8;
            row.addView(tile, params);
        }
        // Reapplies the remembered selection to the new tiles.
        setSelected(selected);
    }

    void setSelected(String key) {
        selected = key;
        for (int i = 0; i < row.getChildCount(); i++) {
            View tile = row.getChildAt(i);
            // Tags are compared with equals, so a null key highlights no tile and sets every tile
            // to the unselected colour.
            boolean on = key != null && key.equals(tile.getTag());
            tile.setSelected(on);
            tile.setBackgroundColor(on ? 0xff2e7d32 : 0xff78909c);
        }
    }

    void dispose() {
        card.removeView(scrollView);
    }
}
