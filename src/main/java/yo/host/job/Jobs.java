/*
 * start() only sets a flag that appears in the log. onLocationDigestChanged works the same whether
 * or not start() ran.
 */
package yo.host.job;

import rs.lib.RsDebug;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * Jobs of the host, created only where the platform supports jobs.
 */
public class Jobs {
    private boolean started;

    public void start() {
        started = true;
    }

    /**
     * The server announced a new digest for the location: the stored info is marked stale, so the
     * next location download replaces it.
     */
    public void onLocationDigestChanged(String locationId, String clientItem) {
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        // A location with no stored info is skipped, and only the log line is written.
        if (info != null) info.getServerInfo().discardDigest();
        RsDebug.log("Jobs.onLocationDigestChanged(), locationId=" + locationId + ", clientItem=" + clientItem + ", started=" + started);
    }
}
