package com.jaltalor.manager;

import com.jaltalor.engine.manager.Lifecycle;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes named events with string parameters to the configured trackers.
 */
public interface TrackManager extends Lifecycle {

    public void trackEvent(TrackEvent event);

    /**
     * An event name (such as "LOGIN" or "FINISH_ORDER"), an optional tag and string parameters.
     */
    public static class TrackEvent {

        private final String name;
        private final String tag;
        private final Map<String, String> params;

        public TrackEvent(String name) {
            this.name = name;
            this.tag = null;
            this.params = new HashMap<String, String>();
        }

        /**
         * The parameters are copied, so later addParam calls do not change the given map.
         */
        public TrackEvent(String name, String tag, Map<String, String> params) {
            this.name = name;
            this.tag = tag;
            this.params = new HashMap<String, String>(params);
        }

        /**
         * Sets a parameter, replacing one of the same key, and returns this event for chaining.
         */
        public TrackEvent addParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        public String getName() {
            return name;
        }

        public String getTag() {
            return tag;
        }

        /**
         * Returns null when the parameter was not set.
         */
        public String getParam(String key) {
            return params.get(key);
        }
    }
}
