/*
 * Checks that the ongoing notification follows the host's state and the options. On start, the
 * host starts the notification service, which shows the home's name and then its current
 * temperature. Turning the preference off and applying Options stops the service. The fired
 * counter counts notificationStateChanged events, one for the start and one for the stop.
 */
package yo.host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.TestHost;
import yo.app.service.OngoingNotificationService;
import yo.host.model.options.Options;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

/**
 * The ongoing notification follows the options and shows the home's current temperature.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationTest {

    @Test
    public void ongoingNotificationFollowsOptions() {
        Host host = (Host) RuntimeEnvironment.getApplication();
        int[] fired = {0};
        host.notificationStateChanged.add(e -> fired[0]++);
        // Running the main looper lets the queued start happen before the active state and the
        // started service are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isOngoingNotificationActive());
        Intent started = shadowOf(host).getNextStartedService();
        assertEquals(OngoingNotificationService.class.getName(), started.getComponent().getClassName());
        // The service is built from the same intent the host started, so it sees the same extras;
        // startCommand posts the foreground notification that title() reads.
        OngoingNotificationService service = Robolectric.buildService(OngoingNotificationService.class, started).create().startCommand(0, 1).get();
        assertEquals("Prague", title(service));

        // the home's current weather arrives: 15 °C in the unit system of the US locale
        WeatherManager.geti().requestWeather(new WeatherRequest("gn:3067696", "current"));
        // 15 °C shown in Fahrenheit is 15 × 9 / 5 + 32 = 59, so the title becomes "59°" once the
        // weather is delivered, and the location name moves to the text line.
        TestHost.waitFor(() -> "59°".equals(title(service)));
        assertEquals("Prague", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // commit writes the preference synchronously, so apply() on the next line already reads
        // false.
        host.getSharedPreferences("notification_support", 0).edit().putBoolean("ongoing_enabled", false).commit();
        Options.getInstance().apply();
        assertFalse(host.isOngoingNotificationActive());
        assertEquals(OngoingNotificationService.class.getName(), shadowOf(host).getNextStoppedService().getComponent().getClassName());
        // Two events are counted: the start seen after idling and the stop after apply.
        assertEquals(2, fired[0]);
    }

    private static String title(OngoingNotificationService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
