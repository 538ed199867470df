// Stand-in for Google Analytics (outside library, not served by any registry): hands out recording trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        // A new instance on every call, unlike Google Analytics, which keeps one.
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
