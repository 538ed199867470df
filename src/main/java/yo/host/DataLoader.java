/*
 * start() only writes a debug log line, so it may run at any point.
 */
package yo.host;

import rs.lib.RsDebug;

/**
 * Background data loading of the host. It starts before the server and the options exist, so
 * start() touches neither.
 */
public class DataLoader {
    public void start() {
        RsDebug.log("DataLoader.start()");
    }
}
