/*
 * Drives Timer on Robolectric's main looper, moving virtual time forward instead of sleeping. A
 * repeat count of 0 keeps ticking until stop(), a count of 1 ticks once, and a stop() called
 * inside a tick handler ends further ticks.
 */
package rs.lib.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimerTest {
    /**
     * Shared by both tests; idleFor advances the looper's virtual clock and runs whatever falls
     * due.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private int ticks;

    @Test
    public void ticksUntilStopped() {
        Timer timer = new Timer(1000, 0);
        timer.onTick.add(e -> ticks++);
        timer.start();
        // With a 1000 ms interval and 2500 ms elapsed, ticks fall at 1000 and 2000, giving 2; this
        // shows the first tick comes after one interval, not at start().
        looper.idleFor(Duration.ofMillis(2500));
        assertEquals(2, ticks);
        timer.stop();
        // Five more virtual seconds with no new ticks show that stop() removed the pending tick.
        looper.idleFor(Duration.ofSeconds(5));
        assertEquals(2, ticks);
    }

    @Test
    public void repeatCountAndStopFromTick() {
        Timer once = new Timer(1000, 1);
        once.onTick.add(e -> ticks++);
        once.start();
        Timer forever = new Timer(1000, 0);
        forever.onTick.add(e -> {
            ticks += 10;
            forever.stop();
        });
        forever.start();
        looper.idleFor(Duration.ofSeconds(5));
        // 11 = 1 from the single-shot timer + 10 from the one tick of the timer that stops itself.
        assertEquals(11, ticks);
    }
}
