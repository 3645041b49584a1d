/*
 * Base for trackers that turn login timestamps and order totals into retention and
 * cumulative-payment milestone reports. The constructor fills eventParamMap with every known
 * parameter key mapped to itself, and setEventParam can overwrite any entry. The two report
 * methods decide which milestones a login or order crossed and pass them to the abstract
 * trackRetention and trackPayReached hooks. The tag helpers build milestone names for those hooks.
 * Both report methods log and swallow any exception, so a malformed event simply yields no report.
 */
package com.jaltalor.engine.track;

import com.jaltalor.entity.Order;
import com.jaltalor.manager.TrackManager;
import com.jaltalor.utils.Debug;

import java.util.HashMap;
import java.util.Map;

public abstract class AdTracker implements Tracker {

    public AdTracker(final Map<String,String> param) {
        eventParamMap = new HashMap<>();
        // Identity mapping: getEventParam returns the standard key itself until a subclass
        // overwrites it.
        for (String str : eventParam) {
            setEventParam(str,str);
        }
    }

    public String getEventParam(final String key){
        return eventParamMap.get(key);
    }
    /**
     * Returns the value previously stored for the key, or null if there was none.
     */
    public String setEventParam(final String key,final String value){
        return eventParamMap.put(key,value);
    }

    abstract void trackPayReached(final double reachel,final Order order);
    abstract void trackRetention(final int retentionDay,final TrackManager.TrackEvent event);

    @Override
    public void trackEvent(TrackManager.TrackEvent event) {
    }

    //do the rentennion caculation,step by stap
    protected void reportRetentionEvent(final TrackManager.TrackEvent event) {
        try {
            // All three values are seconds read from strings; a missing or non-numeric one makes
            // Integer.valueOf throw, the catch below handles it, and nothing is reported.
            int createAt = Integer.valueOf(event.getParam("createAt"));
            int lastLoginAt = Integer.valueOf(event.getParam("lastLoginAt"));
            int loginAt = Integer.valueOf(event.getParam("loginAt"));

            //try to report any possible retention
            for (int cur : retentions) {
                Debug.i(TAG,"retention = " + cur + " createAt = " + createAt + " lastLoginAt = "
                    + lastLoginAt + "loginAt = " + loginAt
                    + " retention = " + needReportRetention(cur,createAt,lastLoginAt,loginAt));
                // retentions runs from longest to shortest, so the break reports only the longest
                // milestone crossed. Example: createAt 0, lastLoginAt 172800 and loginAt 864000
                // cross both day 3 and day 7, but only day 7 is reported.
                if(needReportRetention(cur,createAt,lastLoginAt,loginAt)) {
                    trackRetention(cur,event);
                    //one at a time
                    break;
                }
            }
        }catch (Exception e) {
            Debug.w(TAG,"reportRetentionEvent");
            Debug.w(e);
        }
    }

    //do pay reach report one by one
    protected void reportPayReachedEvent(final Order order) {
        try {
            // There is no break here, so every threshold crossed is reported. Example: paySum 50
            // and amount 600 report 100 and 500; 0 is skipped because paySum is already above it.
            for (double cur : payReached) {
                Debug.i(TAG,"reached = " + cur + " paysum = " + order.getPaySum() + " amount = "
                            + order.getAmount() + " report = "
                            + needReportPayReached(cur,order.getPaySum(), order.getAmount()));
                if (needReportPayReached(cur,order.getPaySum(),order.getAmount())) {
                    trackPayReached(cur,order);
                }
            }
        }catch (Exception e) {
            Debug.w(TAG,"reportPayReachedEvent");
            Debug.w(e);
        }
    }

    protected String getRetentionTag(final int retentionDay) {
        return "ga_retention_" + retentionDay;
    }

    protected String getPayReachedTag(final double reached) {
        // The cast drops any fraction, which is harmless because all thresholds are whole numbers.
        return "ga_payment_reached_" + (int) reached;
    }


    private boolean needReportRetention(final int expectedDay,final int createAtSec,final int lastLoginAtSec,final int loginAtSec) {
        // One day is 86400 seconds, so for example day 7 from createAt 1000 gives 605800.
        int expectedAt = createAtSec + expectedDay * 60 * 60 * 24;
        // Both comparisons are strict, so a previous or current login exactly on the boundary
        // second reports nothing.
        if(lastLoginAtSec < expectedAt) {
            if (loginAtSec > expectedAt) {
                return true;
            }
        }
        return false;
    }


    private boolean needReportPayReached(final double reached,final double paySum, final double reportMoney) {
        // A prior total under 1 counts as a first payment, so threshold 0 is always reported.
        // Example: paySum 0 and amount 30 report 0 but not 100.
        if((int)paySum == 0) {
            if(paySum + reportMoney >= reached) {
                return true;
            }
        }else{
            // Otherwise a threshold counts only when the previous total was below it and the new
            // total reaches it.
            if(paySum < reached) {
                if (paySum + reportMoney >= reached) {
                    return true;
                }
            }
        }
        return false;
    }

    private final String TAG = "AdTracker";

    private final int retentions[] = {90,60,30,15,7,3,1};
    private double payReached[] = {0,100,500,1000,3000,5000,10000,30000};

    private final String eventParam[] = {"ga_user_id","ga_tp_name","ga_revenue","ga_content_type","ga_content_id",
                                        "ga_currency","ga_quantity","ga_pay_way","ga_order_id","ga_app_id",
                                        "ga_channel_id","ga_game_server_id","ga_game_server_name","ga_game_user_id",
                                        "ga_game_user_name","ga_created_at","ga_updated_at","ga_created_date",
                                        "ga_updated_date","ga_reason","ga_price","ga_complete_registration_method",
                                        "ga_payment_info_available"};
    protected final String EVENT_PURCHASE_FAILED = "ga_purchase_failed";

    protected Map<String,String> eventParamMap = null;
}
