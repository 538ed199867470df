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
        assertEquals(2f, i.d("2:00"), 0);
        assertEquals(-5f, i.d("-5:00"), 0);
        assertEquals(1f, i.d("01:00"), 0);
        assertEquals(5.5f, i.d("5:30"), 0);
        assertTrue(Float.isNaN(i.d(null)));
        assertTrue(Float.isNaN(i.d("5:x")));
        assertEquals("-05:00", i.b(-5));
        assertEquals("05:30", i.b(5.5f));
        for (float x : new float[]{0, 1, -3.5f, 5.75f, 12, -12}) assertEquals(x, i.d(i.b(x)), 0);
    }
}
