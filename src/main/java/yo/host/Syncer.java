/*
 * start() only writes a debug log line, so it may run at any point.
 */
package yo.host;

import rs.lib.RsDebug;

/**
 * Synchronisation of the host. It starts before the server and the options exist, so start()
 * touches neither.
 */
public class Syncer {
    public void start() {
        RsDebug.log("Syncer.start()");
    }
}
