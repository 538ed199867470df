/*
 * Lists the built-in landscapes as pairs of id and display name. createInfo turns one pair into a
 * LandscapeInfo: the URI is parsed from the id and a fresh manifest carries the name.
 */
package yo.lib.defaults;

import android.net.Uri;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeManifest;

/**
 * The built-in (native) landscapes.
 */
public class DefaultLandscapes {
    /**
     * An immutable pair; its package-private constructor means entries are built within this
     * package.
     */
    public static class Item {
        public final String id;
        public final String name;

        Item(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Entries appear in listing order, and the first entry's id is the one
     * FavoriteLandscapes.getDefaultId returns.
     */
    public static final Item[] ITEMS = {
            new Item("com.yowindow.village", "Village"),
            new Item("com.yowindow.town", "Town"),
            new Item("com.yowindow.valley", "Valley"),
            new Item("com.yowindow.oriental", "Oriental"),
            new Item("com.yowindow.seaside", "Seaside"),
            new Item("com.yowindow.americana", "Americana")
    };

    /**
     * The info of a built-in landscape of the given kind ("landscape").
     */
    public static LandscapeInfo createInfo(String kind, Item item) {
        // The item id is parsed as the info's URI, and the display name goes into a new manifest.
        LandscapeInfo info = new LandscapeInfo(Uri.parse(item.id));
        info.setManifest(new LandscapeManifest(item.name));
        return info;
    }
}
