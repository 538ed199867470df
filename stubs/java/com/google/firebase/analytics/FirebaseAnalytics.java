// Stand-in for Firebase Analytics (outside library, not served by any registry): records what it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAnalytics {
    /** Names of the logged events, in order. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final Map<String, String> userProperties = new ConcurrentHashMap<>();

    /** A fresh instance per call, so each app start records its own events. */
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
    }

    public void setUserProperty(String name, String value) {
        // Firebase clears the property on a null value; this map throws instead.
        userProperties.put(name, value);
    }
}
