// Stand-in for Google Analytics (analytics service): builds the field maps the logging Tracker
// stand-in writes to logcat.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys here are plain words such as "category", whereas the real builders use hit parameter keys
 * such as "&ec".
 */
public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mHit = new LinkedHashMap<>();

        public EventBuilder(String category, String action) {
            mHit.put("type", "event");
            mHit.put("category", category);
            mHit.put("action", action);
        }

        public EventBuilder setLabel(String label) {
            mHit.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mHit.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mHit);
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
