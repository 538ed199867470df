/*
 * Singleton map of LocationInfo by id, with a changed flag. put and invalidate set the flag under
 * the lock. apply clears it and then dispatches onChange outside the lock: directly when already
 * on the main thread, posted there otherwise. Lookups normalize the key, while put stores the
 * info's id as given.
 */
package yo.lib.model.location;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rs.lib.AppRuntime;
import rs.lib.event.Signal;

/**
 * All known location infos by normalized id. onChange is dispatched on the main thread.
 */
public class LocationInfoCollection {
    private static LocationInfoCollection instance;

    public final Signal onChange = new Signal();
    private final Map<String, LocationInfo> myMap = new HashMap<>();
    private boolean myIsChanged;

    public static synchronized LocationInfoCollection geti() {
        if (instance == null) instance = new LocationInfoCollection();
        return instance;
    }

    public synchronized LocationInfo get(String id) {
        return myMap.get(LocationUtil.normalizeId(id));
    }

    public synchronized void put(LocationInfo info) {
        // An info without an id cannot be keyed, so it is rejected instead of being stored under
        // null.
        if (info.getId() == null) throw new IllegalArgumentException("LocationInfo without id");
        myMap.put(info.getId(), info);
        myIsChanged = true;
    }

    public Map<String, LocationInfo> getMap() {
        return myMap;
    }

    public synchronized Set<String> cloneCollectedIds() {
        return new HashSet<>(myMap.keySet());
    }

    synchronized void invalidate() {
        myIsChanged = true;
    }

    /**
     * Dispatches onChange when an info was put or applied a change since the last call.
     */
    public void apply() {
        synchronized (this) {
            if (!myIsChanged) return;
            myIsChanged = false;
        }
        // The flag is cleared before dispatch, so changes made by listeners start a new round
        // instead of being lost.
        if (AppRuntime.get().mainThreadController.getThread() == Thread.currentThread()) {
            onChange.dispatch(null);
        } else {
            AppRuntime.get().mainThreadController.post(() -> onChange.dispatch(null));
        }
    }
}
