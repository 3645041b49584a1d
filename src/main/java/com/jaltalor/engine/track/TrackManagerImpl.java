/*
 * Builds one Tracker per configured TrackConfig by reflection and forwards every tracking event to
 * all of them, in configuration order.
 */
package com.jaltalor.engine.track;

import com.jaltalor.engine.PlatformConfig;
import com.jaltalor.manager.TrackManager;
import com.jaltalor.utils.Debug;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class  TrackManagerImpl implements TrackManager {

    private List<Tracker> trackerList = new ArrayList<Tracker>();

    @Override
    public void init(PlatformConfig config) {
        for (TrackConfig trackConfig : config.getTrackConfigs()) {
            this.initThirdPlatform(trackConfig);
        }
    }

    /**
     * The class name is this package, plus the config name, plus "Tracker"; for example,
     * FacebookAnalytics loads FacebookAnalyticsTracker. The class needs a constructor taking a
     * Map. Any failure is rethrown as a RuntimeException, which stops init before any later
     * configs.
     */
    public void initThirdPlatform(TrackConfig trackConfig) {
        try {
            String platformsClassName = "com.jaltalor.engine.track." + trackConfig.getName() + "Tracker";
            Class<?> platformClass = Class.forName(platformsClassName);
            Class[] args = new Class[1];
            args[0] = Map.class;
            Constructor<?> constructor = platformClass.getDeclaredConstructor(args);
            Tracker tracker = (Tracker)constructor.newInstance(trackConfig.getParams());
            trackerList.add(tracker);
            Debug.w("TrackManagerImpl","initThirdPlatform" + trackerList.toString());
        }  catch (Exception e) {
            Debug.w("TrackManagerImpl", "initThirdPlatform");
            Debug.w(e);
            throw new RuntimeException("Cannot init this Tracker : " + trackConfig.getName());
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void trackEvent(TrackManager.TrackEvent e) {
        // Trackers are called in turn on the caller's thread; an exception from one stops delivery
        // to the rest.
        for (final Tracker tracker : trackerList) {
            tracker.trackEvent(e);
        }
    }

}
