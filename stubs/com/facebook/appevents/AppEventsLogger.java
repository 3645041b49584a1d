// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents): no Facebook service here,
// so events are recorded locally (a public list tests read) instead of being sent.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    /** Every logged event as "eventName [valueToSum] {parameters}", oldest first. Tests read it. */
    public static final List<String> loggedEvents = new CopyOnWriteArrayList<>();

    private static String userID;

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /** The user id the events after it are logged for. */
    public static void setUserID(String userID) {
        AppEventsLogger.userID = userID;
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName + " " + describe(parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(eventName + " " + valueToSum + " " + describe(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        record("fb_mobile_purchase " + purchaseAmount + " " + currency.getCurrencyCode() + " " + describe(parameters));
    }

    private void record(String event) {
        loggedEvents.add(event);
        if (FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS)) {
            Log.d(TAG, "userID=" + userID + " : " + event);
        }
    }

    private static String describe(Bundle parameters) {
        Map<String, Object> sorted = new TreeMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                sorted.put(key, parameters.get(key));
            }
        }
        return sorted.toString();
    }
}
