// Stand-in for Google Analytics' tracker (outside library, not served by any registry): keeps the hits it is sent.
package com.google.android.gms.analytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    public final String trackingId;
    /** The hits sent, in order (see HitBuilders.EventBuilder for the keys). */
    public final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        // Only stored; the library queues the hit for upload.
        hits.add(hit);
    }
}
