/*
 * Sends engine tracking events to the Facebook App Events logger as named events that carry
 * Bundles of user, order and app parameters. trackEvent is the entry point. If an event has an
 * orderId, it first loads the Order saved in preferences under that id, then switches on the event
 * name to fill a Bundle and log it. Order and payment-failure branches read the active user from
 * EngineController. Finishing or failing a payment removes the saved order, so later events for
 * that id find no order and return early. trackPayReached and trackRetention are AdTracker
 * overrides that log events named by the base class's getPayReachedTag and getRetentionTag.
 */
package com.jaltalor.engine.track;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.jaltalor.engine.TivicloudPlatform;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.entity.Order;
import com.jaltalor.manager.TrackManager;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.PreferencesUtil;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class FacebookAnalyticsTracker extends AdTracker {

    private final String TAG = "FacebookAnalytics";
    /**
     * One AppEventsLogger per tracker, created in the constructor and used by every logging path
     * in this class; nothing reassigns it afterwards.
     */
    private AppEventsLogger logger = null;
    public FacebookAnalyticsTracker(Map<String, String> params) {
        super(params);
        // Logs each configuration entry that TrackManagerImpl passed in from TrackConfig, so the
        // values can be checked in debug output.
        for (String key : params.keySet()) {
            Debug.i(TAG, "param map = " + key + " , " + params.get(key));
        }
        // Each call gives the base class an internal ga_ key and a Facebook-side parameter name.
        // The getEventParam calls below use the same ga_ keys to build Bundle keys. Keys such as
        // ga_user_id or ga_app_id get no pairing here.
        setEventParam("ga_price", "af_price");
        setEventParam("ga_revenue", "_valueToSum");
        setEventParam("ga_content_type", "fb_content_type");
        setEventParam("ga_content_id", "fb_content_id");
        setEventParam("ga_currency", "fb_currency");
        setEventParam("ga_quantity", "fb_num_items");
        setEventParam("ga_order_id", "fb_order_id");
        setEventParam("ga_payment_info_available", "fb_payment_info_available");
        setEventParam("ga_complete_registration_method", "fb_registration_method");
        // Turns on Facebook SDK debug mode and App Events logging, so events logged here also show
        // in the SDK's own log output.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // The logger needs an Android Context, so EngineController must already hold one when
        // TrackManagerImpl constructs this tracker.
        if(logger == null) {
            logger = AppEventsLogger.newLogger(EngineController.getInstance().getContext());
        }
    }

    /**
     * Writes the event name and each Bundle key and value to the debug log. Every caller in this
     * class passes true, so every logged event is echoed.
     */
    private void debug(boolean debug, Bundle bundle, String event) {
        if(debug) {
            Debug.i(TAG, "event = " + event + " is active");
            for (String key : bundle.keySet()) {
                Debug.i(TAG, "key = " + key + ", value = " + bundle.get(key));
            }
            Debug.i(TAG, "event = " + event + " finish.");
        }
    }

    /**
     * Shared by the four payment-failure events. It puts the same order fields as CREATE_ORDER,
     * adds ga_reason set to errCode, logs ga_purchase_failed, then drops the saved order. The
     * callers pass CANCEL_PAY 2, PAY_FAILED 3, UPDATE_FAILED 4 and CHECK_FAILED 5. The order must
     * be non-null.
     */
    private void reportPayFailed(Bundle bundle, Order order, int errCode) {
        // The active user is read fresh for each event; if getActiveUser returns null, this call
        // throws and trackEvent's catch logs it.
        bundle.putString(getEventParam("ga_user_id"), EngineController.getInstance().getUserManager().getActiveUser().getUserId());
        bundle.putString(getEventParam("ga_tp_name"), EngineController.getInstance().getUserManager().getActiveUser().getThirdPlatformName());
        // The amount is sent as its String form, made by concatenating it with an empty string.
        bundle.putString(getEventParam("ga_price"), "" + order.getAmount());
        bundle.putString(getEventParam("ga_content_type"), order.getProductName());
        bundle.putString(getEventParam("ga_content_id"), order.getProductId());
        bundle.putString(getEventParam("ga_currency"), order.getCurrency());
        bundle.putInt(getEventParam("ga_quantity"), order.getCount());
        bundle.putInt(getEventParam("ga_payment_info_available"), 1);
        bundle.putString(getEventParam("ga_pay_way"), order.getPayWay());
        bundle.putString(getEventParam("ga_order_id"), order.getOrderId());
        bundle.putString(getEventParam("ga_app_id"), TivicloudPlatform.getInstance().getAppID());
        bundle.putString(getEventParam("ga_channel_id"), TivicloudPlatform.getInstance().getChannel());
        bundle.putString(getEventParam("ga_game_server_id"), order.getServerId());
        bundle.putString(getEventParam("ga_game_server_name"), order.getServerName());
        bundle.putString(getEventParam("ga_game_user_id"), order.getGameUserId());
        bundle.putString(getEventParam("ga_game_user_name"), order.getGameUsername());
        bundle.putInt(getEventParam("ga_created_at"), order.getCreatedAt());
        bundle.putString(getEventParam("ga_created_date"), order.getCreatedDate());
        bundle.putInt(getEventParam("ga_updated_at"), order.getUpdatedAt());
        bundle.putString(getEventParam("ga_updated_date"), order.getUpdatedDate());
        bundle.putInt(getEventParam("ga_reason"), errCode);
        logger.logEvent("ga_purchase_failed", bundle);
        // Removing the order after logging stops any further event for the same order id at the
        // lookup in trackEvent.
        PreferencesUtil.removeObject(EngineController.getInstance().getApplicationContext(), order.getOrderId());
        debug(true, bundle, "ga_purchase_failed");
    }

    @Override
    public void trackEvent(final TrackManager.TrackEvent e) {

        Debug.i(TAG, "name = " + e.getName() + " ,tag = " + e.getTag());

        // One try block covers every branch. Any exception from a missing order, a missing active
        // user, an invalid currency or an SDK call is logged and swallowed, so callers never see
        // tracking failures.
        try {
            // A fresh Bundle per event; reportPayFailed fills this same instance.
            Bundle bundle = new Bundle();
            Order order = null;
            // An event that names an order needs it stored: after the order was removed by a
            // finish or failure, nothing below runs. REGISTER and LOGIN name no order.
            if(e.getParam("orderId") != null) {
                order = (Order) PreferencesUtil.getObject(EngineController.getInstance().getApplicationContext(), e.getParam("orderId"));
                if(order == null) {
                    return;
                }
            }

            // Event names not listed here log nothing.
            switch (e.getName()) {
                // If tpName is absent, "SamplePlatform" is used as both the tp name and the
                // registration method.
                case "REGISTER":
                    String tpName = e.getParam("tpName");
                    if (tpName == null) {
                        tpName = "SamplePlatform";
                    }
                    // These two keys are put under their literal ga_ names rather than through
                    // getEventParam, unlike the LOGIN branch.
                    bundle.putString("ga_user_id", e.getParam("userId"));
                    bundle.putString("ga_tp_name", tpName);
                    // ga_complete_registration_method was paired in the constructor with
                    // fb_registration_method.
                    bundle.putString(getEventParam("ga_complete_registration_method"), tpName);
                    // Sets the App Events user id before logging, so this event and later ones are
                    // attributed to that user.
                    AppEventsLogger.setUserID(e.getParam("userId"));
                    logger.logEvent("fb_mobile_complete_registration", bundle);
                    debug(true, bundle, "fb_mobile_complete_registration");
                    break;
                case "LOGIN":
                    String thirdPlatformName = e.getParam("tpName");
                    if (thirdPlatformName == null){
                        thirdPlatformName = "SamplePlatform";
                    }
                    AppEventsLogger.setUserID(e.getParam("userId"));
                    bundle.putString(getEventParam("ga_user_id"), e.getParam("userId"));
                    bundle.putString(getEventParam("ga_tp_name"), thirdPlatformName);
                    logger.logEvent("ga_login", bundle);
                    debug(true, bundle, "ga_login");
                    break;
                // Logs the same ga_login event as LOGIN but with no default tp name, then passes
                // the event to the base class's retention reporting.
                case "LOGIN_TP":
                    AppEventsLogger.setUserID(e.getParam("userId"));
                    bundle.putString(getEventParam("ga_user_id"), e.getParam("userId"));
                    bundle.putString(getEventParam("ga_tp_name"), e.getParam("tpName"));
                    logger.logEvent("ga_login", bundle);
                    debug(true, bundle, "ga_login");
                    reportRetentionEvent(e);
                    break;
                // Needs the saved order. It logs fb_mobile_initiated_checkout with
                // order.getAmount() as the value to sum and the order's fields as parameters.
                case "CREATE_ORDER":
                    bundle.putString(getEventParam("ga_user_id"), EngineController.getInstance().getUserManager().getActiveUser().getUserId());
                    bundle.putString(getEventParam("ga_tp_name"), EngineController.getInstance().getUserManager().getActiveUser().getThirdPlatformName());
                    bundle.putString(getEventParam("ga_price"), "" + order.getAmount());
                    bundle.putString(getEventParam("ga_content_type"), order.getProductName());
                    bundle.putString(getEventParam("ga_content_id"), order.getProductId());
                    bundle.putString(getEventParam("ga_currency"), order.getCurrency());
                    bundle.putInt(getEventParam("ga_quantity"), order.getCount());
                    // Set to 1 in every payment branch.
                    bundle.putInt(getEventParam("ga_payment_info_available"), 1);
                    bundle.putString(getEventParam("ga_pay_way"), order.getPayWay());
                    bundle.putString(getEventParam("ga_order_id"), order.getOrderId());
                    bundle.putString(getEventParam("ga_app_id"), TivicloudPlatform.getInstance().getAppID());
                    bundle.putString(getEventParam("ga_channel_id"), TivicloudPlatform.getInstance().getChannel());
                    bundle.putString(getEventParam("ga_game_server_id"), order.getServerId());
                    bundle.putString(getEventParam("ga_game_server_name"), order.getServerName());
                    bundle.putString(getEventParam("ga_game_user_id"), order.getGameUserId());
                    bundle.putString(getEventParam("ga_game_user_name"), order.getGameUsername());
                    bundle.putInt(getEventParam("ga_created_at"), order.getCreatedAt());
                    bundle.putString(getEventParam("ga_created_date"), order.getCreatedDate());
                    bundle.putInt(getEventParam("ga_updated_at"), order.getUpdatedAt());
                    bundle.putString(getEventParam("ga_updated_date"), order.getUpdatedDate());
                    logger.logEvent("fb_mobile_initiated_checkout", order.getAmount(), bundle);
                    debug(true, bundle, "fb_mobile_initiated_checkout");
                    break;

                // Reports the completed payment through logPurchase, which takes the amount as a
                // BigDecimal and a java.util.Currency. Currency.getInstance throws
                // IllegalArgumentException for a code that is not ISO 4217. The catch then skips
                // both the order removal and the pay-reached report.
                case "FINISH_ORDER":
                    bundle.putString(getEventParam("ga_user_id"), EngineController.getInstance().getUserManager().getActiveUser().getUserId());
                    bundle.putString(getEventParam("ga_tp_name"), EngineController.getInstance().getUserManager().getActiveUser().getThirdPlatformName());
                    // Unlike CREATE_ORDER, the amount goes under ga_revenue, paired with
                    // _valueToSum, instead of ga_price.
                    bundle.putString(getEventParam("ga_revenue"), "" + order.getAmount());
                    bundle.putString(getEventParam("ga_content_type"), order.getProductName());
                    bundle.putString(getEventParam("ga_content_id"), order.getProductId());
                    bundle.putString(getEventParam("ga_currency"), order.getCurrency());
                    bundle.putInt(getEventParam("ga_quantity"), order.getCount());
                    bundle.putInt(getEventParam("ga_payment_info_available"), 1);
                    bundle.putString(getEventParam("ga_pay_way"), order.getPayWay());
                    bundle.putString(getEventParam("ga_order_id"), order.getOrderId());
                    bundle.putString(getEventParam("ga_app_id"), TivicloudPlatform.getInstance().getAppID());
                    bundle.putString(getEventParam("ga_channel_id"), TivicloudPlatform.getInstance().getChannel());
                    bundle.putString(getEventParam("ga_game_server_id"), order.getServerId());
                    bundle.putString(getEventParam("ga_game_server_name"), order.getServerName());
                    bundle.putString(getEventParam("ga_game_user_id"), order.getGameUserId());
                    bundle.putString(getEventParam("ga_game_user_name"), order.getGameUsername());
                    bundle.putInt(getEventParam("ga_created_at"), order.getCreatedAt());
                    bundle.putString(getEventParam("ga_created_date"), order.getCreatedDate());
                    bundle.putInt(getEventParam("ga_updated_at"), order.getUpdatedAt());
                    bundle.putString(getEventParam("ga_updated_date"), order.getUpdatedDate());
                    logger.logPurchase(new BigDecimal(order.getAmount()), Currency.getInstance(order.getCurrency()), bundle);
                    // The saved order is removed only after logPurchase returns, so later events
                    // for this id return early.
                    PreferencesUtil.removeObject(EngineController.getInstance().getApplicationContext(), order.getOrderId());
                    debug(true, bundle, "fb_mobile_purchase");
                    // Passes the finished order to the base class's pay-reached reporting.
                    reportPayReachedEvent(order);
                    break;
                case "VERIFIED_ORDER":

                    break;
                // No saved order is read here. Every order field comes from the event's own ga_
                // params as Strings, quantity included, and ga_reason is fixed at 1.
                case "CREATE_ORDER_FAILED":
                    bundle.putString(getEventParam("ga_user_id"), EngineController.getInstance().getUserManager().getActiveUser().getUserId());
                    bundle.putString(getEventParam("ga_tp_name"), EngineController.getInstance().getUserManager().getActiveUser().getThirdPlatformName());
                    bundle.putString(getEventParam("ga_price"), e.getParam("ga_revenue"));
                    bundle.putString(getEventParam("ga_content_type"), e.getParam("ga_content_type"));
                    bundle.putString(getEventParam("ga_content_id"), e.getParam("ga_content_id"));
                    bundle.putString(getEventParam("ga_currency"), e.getParam("ga_currency"));
                    bundle.putString(getEventParam("ga_quantity"), e.getParam("ga_quantity"));
                    bundle.putInt(getEventParam("ga_payment_info_available"), 1);
                    bundle.putString(getEventParam("ga_app_id"), TivicloudPlatform.getInstance().getAppID());
                    bundle.putString(getEventParam("ga_channel_id"), TivicloudPlatform.getInstance().getChannel());
                    bundle.putString(getEventParam("ga_game_server_id"), e.getParam("ga_game_server_id"));
                    bundle.putString(getEventParam("ga_game_server_name"), e.getParam("ga_game_server_name"));
                    bundle.putString(getEventParam("ga_game_user_id"), e.getParam("ga_game_user_id"));
                    bundle.putString(getEventParam("ga_game_user_name"), e.getParam("ga_game_user_name"));
                    bundle.putInt(getEventParam("ga_reason"), 1);
                    logger.logEvent("ga_purchase_failed", bundle);
                    debug(true, bundle, "ga_purchase_failed");
                    break;
                // This and the next three cases hand off to reportPayFailed, each with its own
                // reason code.
                case "CANCEL_PAY":
                    //取消支付失败
                    reportPayFailed(bundle, order, 2);
                    break;
                case "PAY_FAILED":
                    //支付失败
                    reportPayFailed(bundle, order, 3);
                    break;
                case "UPDATE_FAILED":
                    //更新支付订单失败
                    reportPayFailed(bundle, order, 4);
                    break;
                case "CHECK_FAILED":
                    //查询支付失败
                    reportPayFailed(bundle, order, 5);
                    break;
            }
        } catch (Exception ex) {
            Debug.w(TAG, "trackEvent throw exception ");
            Debug.w(ex);
        }
    }

    /**
     * Logs an event named by getPayReachedTag(total) that carries only the active user id and tp
     * name. The tag is built twice: once to log and once for the debug echo.
     */
    @Override
    void trackPayReached(double total, Order order) {
        Bundle bundle = new Bundle();
        bundle.putString("ga_user_id", EngineController.getInstance().getUserManager().getActiveUser().getUserId());
        bundle.putString("ga_tp_name", EngineController.getInstance().getUserManager().getActiveUser().getThirdPlatformName());
        logger.logEvent(getPayReachedTag(total), bundle);
        debug(true, bundle, getPayReachedTag(total));
    }

    /**
     * Same pattern as trackPayReached, but the event name comes from getRetentionTag(date).
     */
    @Override
    void trackRetention(int date, final TrackManager.TrackEvent e) {
        Bundle bundle = new Bundle();
        bundle.putString("ga_user_id", EngineController.getInstance().getUserManager().getActiveUser().getUserId());
        bundle.putString("ga_tp_name", EngineController.getInstance().getUserManager().getActiveUser().getThirdPlatformName());
        logger.logEvent(getRetentionTag(date), bundle);
        debug(true, bundle, getRetentionTag(date));
    }
}
