// Stand-in for Google Analytics' hit builders (outside library, not served by any registry).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    /** Builds an event hit with the keys "category", "action" and "label". */
    public static class EventBuilder {
        /**
         * The library also sets a hit type and uses its own parameter keys.
         */
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
