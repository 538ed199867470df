/*
 * A singleton that instantiate() creates or replaces. It keeps the application context rather than
 * the one passed in, so an activity given here is not retained.
 */
package rs.lib.bitmap;

import android.content.Context;

/**
 * The process-wide bitmap manager; null until instantiated.
 */
public class BitmapManager {
    private static BitmapManager instance;
    private final Context context;

    private BitmapManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static BitmapManager geti() {
        return instance;
    }

    public static void instantiate(Context context) {
        instance = new BitmapManager(context);
    }
}
