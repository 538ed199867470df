/*
 * Static flags of the library: isTablet is written by DeviceInfo.init, and MIGRATION is fixed.
 */
package rs.lib;

public class LibConfig {
    /**
     * Large or extra-large screen, set by DeviceInfo.init.
     */
    public static boolean isTablet;
    public static boolean isRestoreDisabled;
    /**
     * Tells readers of stored data to migrate older formats.
     */
    public static final boolean MIGRATION = true;
}
