/*
 * Keeps listeners under the signal's own lock in two lists: all listeners, and those to drop after
 * one call. dispatch copies the list and calls each listener outside the lock, so a listener can
 * add, remove or dispatch again without deadlock.
 */
package rs.lib.event;

import java.util.ArrayList;

/**
 * Dispatches an event to its listeners synchronously, in the order they were added. Listeners may
 * be added or removed while the signal dispatches.
 */
public class Signal {
    private final ArrayList<EventListener> listeners = new ArrayList<>();
    private final ArrayList<EventListener> onceListeners = new ArrayList<>();

    public synchronized void add(EventListener listener) {
        // A listener already present is not added twice.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * The listener is removed after its first dispatch.
     */
    public synchronized void addOnce(EventListener listener) {
        add(listener);
        onceListeners.add(listener);
    }

    public synchronized void remove(EventListener listener) {
        listeners.remove(listener);
        onceListeners.remove(listener);
    }

    public void dispatch(Event e) {
        EventListener[] snapshot;
        synchronized (this) {
            snapshot = listeners.toArray(new EventListener[0]);
        }
        for (EventListener listener : snapshot) {
            synchronized (this) {
                // Skips listeners removed since the copy was taken. A once listener is removed
                // before its call, so a nested dispatch cannot call it again.
                if (!listeners.contains(listener)) continue;
                if (onceListeners.remove(listener)) listeners.remove(listener);
            }
            listener.onEvent(e);
        }
    }
}
