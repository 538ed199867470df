/*
 * Holds one process-wide flag, enabled, which stays false until some code sets it.
 */
package rs.lib.bitmap;

public class BitmapConfig {
    public static boolean enabled;
}
