/*
 * Reads pixel dimensions from the display metrics of the context's resources; each call returns a
 * new two-element array.
 */
package rs.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
    /**
     * {width, height} of the screen in pixels, in the current orientation.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
