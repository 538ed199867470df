/*
 * Process-wide debug flag for activities; false until something sets it.
 */
package yo.app.activity;

/**
 * Settings of the app's activities.
 */
public class ActivityConfig {
    public static boolean debugMode;
}
