/*
 * notifyChanged dispatches onChange with a null event, synchronously on the calling thread.
 */
package rs.lib.locale;

import rs.lib.event.Signal;

public class LocaleWatcher {
    /**
     * Dispatched when the language changed and its translations are loaded.
     */
    public static Signal onChange = new Signal();

    public static void notifyChanged() {
        onChange.dispatch(null);
    }
}
