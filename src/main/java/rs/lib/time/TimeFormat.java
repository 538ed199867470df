/*
 * Holds the chosen clock format in a static int, which is 0 until set, and dispatches onChange
 * with a null event only when set() changes the value.
 */
package rs.lib.time;

import rs.lib.event.Signal;

/**
 * The clock format the user chose, as the app stores it.
 */
public class TimeFormat {
    /**
     * Dispatched on the thread that changed the value (the main thread).
     */
    public static Signal onChange = new Signal();
    private static int value;

    public static int get() {
        return value;
    }

    public static void set(int format) {
        if (value == format) return;
        value = format;
        onChange.dispatch(null);
    }
}
