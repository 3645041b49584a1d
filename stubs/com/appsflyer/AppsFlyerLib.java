// Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib): no attribution service here, so the
// events it is given are recorded locally (a public list tests read) instead of being sent.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** Every tracked event as "eventName eventValues", oldest first. Tests read it. */
    public static final List<String> trackedEvents = new CopyOnWriteArrayList<>();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        return this;
    }

    public void startTracking(Application application) {
        Log.d(TAG, "startTracking devKey=" + devKey + " , conversion listener " + (conversionListener != null));
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "trackEvent " + eventName + " " + eventValues + " , customerUserId=" + customerUserId);
        trackedEvents.add(eventName + " " + eventValues);
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }
}
