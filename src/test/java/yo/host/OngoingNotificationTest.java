package yo.host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.app.service.OngoingNotificationService;
import yo.host.model.options.Options;

/**
 * J14: the ongoing notification follows the options.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationTest {

    @Test
    public void ongoingNotificationFollowsOptions() {
        Host host = (Host) RuntimeEnvironment.getApplication();
        int[] fired = {0};
        host.notificationStateChanged.add(e -> fired[0]++);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isOngoingNotificationActive());
        Intent started = shadowOf(host).getNextStartedService();
        assertEquals(OngoingNotificationService.class.getName(), started.getComponent().getClassName());
        OngoingNotificationService service = Robolectric.buildService(OngoingNotificationService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        host.getSharedPreferences("notification_support", 0).edit().putBoolean("ongoing_enabled", false).commit();
        Options.getInstance().apply();
        assertFalse(host.isOngoingNotificationActive());
        assertEquals(OngoingNotificationService.class.getName(), shadowOf(host).getNextStoppedService().getComponent().getClassName());
        assertEquals(2, fired[0]);
    }
}
