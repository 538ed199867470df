package yo.host.notification;

import rs.lib.RsDebug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.Host;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;

/**
 * Tells the user about new landscapes once: each new, not yet notified landscape is reported and
 * marked notified.
 */
public class Notifier {
    private final EventListener onLocalInfoChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            boolean changed = false;
            for (LandscapeInfo info : LandscapeInfoCollection.geti().getAll()) {
                LocalLandscapeInfo local = info.getLocalInfo();
                if (local == null || !local.isNew() || local.isNotified()) continue;
                RsDebug.log("Notifier: new landscape " + info.getId());
                local.setNotified(true);
                changed = true;
            }
            // the notified flags are saved with the next change dispatch
            if (changed) LandscapeInfoCollection.geti().dispatchLocalInfoChange();
        }
    };

    public Notifier(Host host) {
    }

    public void start() {
        LandscapeInfoCollection.geti().onLocalInfoChange.add(onLocalInfoChange);
    }
}
