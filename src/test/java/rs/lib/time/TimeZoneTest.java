/*
 * Checks that "h:mm" offsets parse into fractional hours and format back again. Minutes become
 * fractions (5:30 gives 5.5), a leading zero or sign is accepted, and null or non-numeric minutes
 * give NaN. Formatting zero-pads the hours and puts a minus sign in front of negative offsets.
 */
package rs.lib.time;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeZoneTest {

    @Test
    public void parseAndFormatRoundTrip() {
        assertEquals(2f, TimeZoneUtil.parseOffset("2:00"), 0);
        assertEquals(-5f, TimeZoneUtil.parseOffset("-5:00"), 0);
        assertEquals(1f, TimeZoneUtil.parseOffset("01:00"), 0);
        assertEquals(5.5f, TimeZoneUtil.parseOffset("5:30"), 0);
        assertTrue(Float.isNaN(TimeZoneUtil.parseOffset(null)));
        assertTrue(Float.isNaN(TimeZoneUtil.parseOffset("5:x")));
        assertEquals("-05:00", TimeZoneUtil.formatOffset(-5));
        assertEquals("05:30", TimeZoneUtil.formatOffset(5.5f));
        // A delta of 0 requires an exact round trip, covering zero, quarter and half hours and the
        // values ±12.
        for (float x : new float[]{0, 1, -3.5f, 5.75f, 12, -12}) assertEquals(x, TimeZoneUtil.parseOffset(TimeZoneUtil.formatOffset(x)), 0);
    }
}
