/*
 * Reads the ongoing-notification preferences from the private "notification_support" store through
 * the app runtime's context. The preferences are fetched again on every call, and both flags are
 * true until something writes them.
 */
package yo.host.model.options;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.AppRuntime;

/**
 * User preferences of the ongoing temperature notification.
 */
public class NotificationSupport {
    private static SharedPreferences prefs() {
        return AppRuntime.get().getContext().getSharedPreferences("notification_support", Context.MODE_PRIVATE);
    }

    public static boolean isOngoingEnabled() {
        return prefs().getBoolean("ongoing_enabled", true);
    }

    public static boolean isTemperatureVisible() {
        return prefs().getBoolean("temperature_visible", true);
    }
}
