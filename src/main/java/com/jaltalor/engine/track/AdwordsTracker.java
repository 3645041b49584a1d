/*
 * Logs each constructor parameter, and logs the name and tag of each tracked event. For events
 * carrying an orderId, trackEvent then switches on the event name. Any exception there is caught
 * and logged, so it is never thrown to the caller; one example is the NullPointerException a null
 * name causes in the string switch.
 */
package com.jaltalor.engine.track;

import com.facebook.appevents.AppEventsLogger;
import com.jaltalor.manager.TrackManager;
import com.jaltalor.utils.Debug;

import java.util.Map;

public class AdwordsTracker implements Tracker {

    public AdwordsTracker(final Map<String,String> param) {
        // The map must be non-null, since keySet on null throws before anything is logged.
        for (String key : param.keySet()) {
            Debug.i(TAG,"param map = " + key + " , " + param.get(key));
        }
    }

    @Override
    public void trackEvent(TrackManager.TrackEvent event) {
        Debug.i(TAG,"name = " + event.getName() + " ,tag = " + event.getTag());
        try {
            if (event.getParam("orderId") != null) {
                switch (event.getName()) {
                    case "LOGIN_TP":
                        break;
                    case "CREATE_ORDER":
                        break;
                    case "FINISH_ORDER":
                        break;
                    case "VERIFIED_ORDER":
                        break;
                    case "REGISTER":
                        break;
                    case "LOGIN":
                        break;
                }
            }
        }catch (Exception e) {
            Debug.w(TAG,"trackEvent");
            Debug.w(TAG,"track throw exception " + e.toString());
        }
    }

    private AppEventsLogger logger = null;

    private final String TAG = "AdwordsTracker";
}
