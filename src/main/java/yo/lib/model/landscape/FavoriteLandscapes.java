/*
 * Holds an ordered list of favorite landscape ids with no duplicates, changed only through the
 * synchronized clear and add. It also gives the fixed default id for locations without a chosen
 * landscape.
 */
package yo.lib.model.landscape;

import java.util.ArrayList;

import rs.lib.event.Signal;

/**
 * The user's favorite landscapes, rebuilt from the built-in ones on each options load.
 */
public class FavoriteLandscapes {
    /**
     * Fired on the main thread when the user changes the favorites. The load-time rebuild
     * (clear, add) does not fire it.
     */
    public final Signal onChange = new Signal();
    private final ArrayList<String> ids = new ArrayList<>();

    /**
     * The landscape of locations that have none chosen.
     */
    public String getDefaultId() {
        return "com.yowindow.village";
    }

    public synchronized void clear() {
        ids.clear();
    }

    public synchronized void add(String id) {
        // A repeated id is ignored, so an id keeps the position where it was first added.
        if (!ids.contains(id)) ids.add(id);
    }
}
