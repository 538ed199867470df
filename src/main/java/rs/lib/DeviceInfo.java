/*
 * Reads the display metrics, UI mode and screen layout once from a Context in init() and keeps
 * them in static fields, which hold zero or false until then. It also sets LibConfig.isTablet, so
 * that flag is valid only after init.
 */
package rs.lib;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * What the app needs to know of the device, read once when the runtime starts.
 */
public class DeviceInfo {
    public static boolean isTv;
    public static boolean isPhone;
    public static boolean restrictedDevice;
    public static float density;
    public static int dpi;
    public static final String[] dpiIds = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
    private static final int[] DPI_VALUES = {DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XXXHIGH};
    /**
     * The index in dpiIds of the smallest bucket that covers dpi.
     */
    public static int dpiIndex;
    private static int screenWidth;
    private static int screenHeight;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        dpi = metrics.densityDpi;
        // Starts at the last bucket so that densities above the highest value map to xxxhdpi. The
        // loop then picks the first bucket at or above dpi: dpi 400 passes 320 and stops at 480,
        // index 4, xxhdpi.
        dpiIndex = DPI_VALUES.length - 1;
        for (int i = 0; i < DPI_VALUES.length; i++) {
            if (dpi <= DPI_VALUES[i]) {
                dpiIndex = i;
                break;
            }
        }
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        isTv = uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        // Large and extra-large layouts count as tablets, and a TV is never a phone.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        LibConfig.isTablet = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        isPhone = !isTv && !LibConfig.isTablet;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }
}
