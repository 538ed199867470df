/*
 * Tests Signal dispatch when listeners change the listener list, or dispatch again, from inside a
 * dispatch.
 */
package rs.lib.event;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignalTest {
    private final Signal signal = new Signal();
    private final List<String> log = new ArrayList<>();

    @Test
    public void listenersRemovedDuringDispatch() {
        // Kept in a variable so the first listener can remove it by identity.
        EventListener last = e -> log.add("last");
        signal.add(new EventListener() {
            public void onEvent(Event e) {
                log.add("self");
                signal.remove(this);
                signal.remove(last);
            }
        });
        signal.add(e -> log.add("middle"));
        signal.add(last);
        signal.dispatch(null);
        signal.dispatch(null);
        // In the first dispatch, self removes itself and last; middle still runs and last does
        // not. In the second dispatch, only middle runs.
        assertEquals(List.of("self", "middle", "middle"), log);
    }

    @Test
    public void addOnceRunsOnceEvenWhenReentered() {
        signal.addOnce(e -> {
            log.add("once");
            // The nested dispatch must not run the once-listener again.
            signal.dispatch(null);
        });
        signal.dispatch(null);
        signal.dispatch(null);
        assertEquals(List.of("once"), log);
    }
}
