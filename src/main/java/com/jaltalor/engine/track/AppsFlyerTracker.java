/*
 * Turns engine TrackEvents into AppsFlyer SDK events. The constructor pairs engine ga_ parameter
 * names with af_ names through the base AdTracker, then initialises and starts the SDK with the
 * devKey parameter. trackEvent loads any order saved in preferences under the event's orderId and
 * picks the AppsFlyer event name from the event's name. It fills a map from that order, the active
 * user and the platform's app id and channel, and sends it, deleting the saved order once a
 * payment ends. Login and finished orders also hand off to the inherited reportRetentionEvent and
 * reportPayReachedEvent, while trackRetention and trackPayReached are the overrides that send
 * those reports.
 */
package com.jaltalor.engine.track;

import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.jaltalor.engine.TivicloudPlatform;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.entity.Order;
import com.jaltalor.manager.TrackManager.TrackEvent;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.PreferencesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Each instance initialises and starts the shared AppsFlyerLib singleton in its constructor, so
 * creating a second tracker calls init and startTracking again on the same SDK instance.
 */
public class AppsFlyerTracker extends AdTracker {

    private final String TAG = "AppsFlyerTracker";

    /**
     * 构造方法
     *
     * @param params 参数
     */
    public AppsFlyerTracker(Map<String, String> params) {
        super(params);
        // Logs each configuration entry, including the devKey read below.
        for (String key : params.keySet()) {
            Debug.i(TAG, "param map " + key + " , " + params.get(key));
        }
        //add param
        setEventParam("ga_price", "af_price");
        setEventParam("ga_revenue", "af_revenue");
        setEventParam("ga_content_type", "af_content_type");
        setEventParam("ga_content_id", "af_content_id");
        setEventParam("ga_currency", "af_currency");
        setEventParam("ga_quantity", "af_quantity");
        setEventParam("ga_order_id", "af_order_id");
        setEventParam("ga_payment_info_available", "af_payment_info_available");
        //注册额外参数
        setEventParam("ga_complete_registration_method", "af_registration_method");

        // Initialises the SDK with the devKey entry of params, which is null if the entry is
        // absent; all four conversion and attribution callbacks are empty, so attribution results
        // are not used by this class.
        AppsFlyerLib.getInstance().init(params.get("devKey"), new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
            }

            @Override
            public void onConversionDataFail(String s) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
            }

            @Override
            public void onAttributionFailure(String s) {
            }
        }, EngineController.getInstance().getApplicationContext());
        // startTracking takes an Application, so the application context is cast; a context of any
        // other type throws ClassCastException, and because this runs in the constructor that
        // exception reaches whoever creates the tracker.
        AppsFlyerLib.getInstance().startTracking((Application) EngineController.getInstance().getApplicationContext());
    }

    /**
     * Sends the event named by getPayReachedTag for this amount with the active user's id and
     * third-platform name; the order argument is not read, and the keys are put as literal ga_
     * names rather than through getEventParam.
     */
    @Override
    void trackPayReached(double payAmount, Order order) {
        Map<String, Object> eventMap = new HashMap<>();

        eventMap.put("ga_user_id", EngineController.getInstance().getUserManager().getActiveUser().getUserId());
        eventMap.put("ga_tp_name", EngineController.getInstance().getUserManager().getActiveUser().getThirdPlatformName());

        AppsFlyerLib.getInstance().trackEvent(EngineController.getInstance().getApplicationContext(), getPayReachedTag(payAmount), eventMap);

        debug(true, eventMap, getPayReachedTag(payAmount));
    }

    /**
     * Sends the event named by getRetentionTag(retentionDay), taking user id and platform name
     * from the event's params instead of the active user; a missing tpName falls back to the same
     * fixed name REGISTER and LOGIN use, and the context comes from getContext() rather than
     * getApplicationContext().
     */
    @Override
    void trackRetention(int retentionDay, TrackEvent trackEvent) {
        String thirdPlatformName = trackEvent.getParam("tpName") == null ? "Northwind" : trackEvent.getParam("tpName");
        Map<String, Object> eventMap = new HashMap<>();

        eventMap.put("ga_user_id", trackEvent.getParam("userId"));
        eventMap.put("ga_tp_name", thirdPlatformName);

        AppsFlyerLib.getInstance().trackEvent(EngineController.getInstance().getContext(), getRetentionTag(retentionDay), eventMap);

        debug(true, eventMap, getRetentionTag(retentionDay));
    }

    /**
     * 输出统计的 debug日志
     *
     * @param debug 是否输出
     * @param map   数据
     * @param tag   事件标签
     */
    private void debug(boolean debug, Map<String, Object> map, String tag) {
        // Every caller in this class passes true, so each sent event is logged as a start line,
        // one line per map entry, and a finish line.
        if (debug) {
            Debug.i(TAG, "event = " + tag + " is active");
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Debug.i(TAG, "key = " + entry.getKey() + ", value = " + entry.getValue());
            }
            Debug.i(TAG, "event = " + tag + " finish");
        }
    }

    /**
     * 支付失败上报
     *
     * @param eventMap  事件map
     * @param order     订单数据
     * @param errorCode 错误码
     **/
    private void reportPayFailed(Map<String, Object> eventMap, Order order, int errorCode) {
        // Fills the caller's map with the same user, order and platform fields CREATE_ORDER sends,
        // plus ga_reason; callers pass 2 for CANCEL_PAY, 3 for PAY_FAILED, 4 for UPDATE_FAILED and
        // 5 for CHECK_FAILED, while CREATE_ORDER_FAILED builds its own map with 1.
        eventMap.put(getEventParam("ga_user_id"), EngineController.getInstance().getUserManager().getActiveUser().getUserId());
        eventMap.put(getEventParam("ga_tp_name"), EngineController.getInstance().getUserManager().getActiveUser().getThirdPlatformName());
        eventMap.put(getEventParam("ga_price"), order.getAmount());
        eventMap.put(getEventParam("ga_content_type"), order.getProductName());
        eventMap.put(getEventParam("ga_content_id"), order.getProductId());
        eventMap.put(getEventParam("ga_currency"), order.getCurrency());
        eventMap.put(getEventParam("ga_quantity"), order.getCount());
        eventMap.put(getEventParam("ga_payment_info_available"), true);
        eventMap.put(getEventParam("ga_pay_way"), order.getPayWay());
        eventMap.put(getEventParam("ga_order_id"), order.getOrderId());
        eventMap.put(getEventParam("ga_app_id"), TivicloudPlatform.getInstance().getAppID());
        eventMap.put(getEventParam("ga_channel_id"), TivicloudPlatform.getInstance().getChannel());

        eventMap.put(getEventParam("ga_game_server_id"), order.getServerId());
        eventMap.put(getEventParam("ga_game_server_name"), order.getServerName());
        eventMap.put(getEventParam("ga_game_user_id"), order.getGameUserId());
        eventMap.put(getEventParam("ga_game_user_name"), order.getGameUsername());
        eventMap.put(getEventParam("ga_created_at"), order.getCreatedAt());
        eventMap.put(getEventParam("ga_created_date"), order.getCreatedDate());
        eventMap.put(getEventParam("ga_updated_at"), order.getUpdatedAt());
        eventMap.put(getEventParam("ga_updated_date"), order.getUpdatedDate());
        eventMap.put(getEventParam("ga_reason"), errorCode);
        // The event name ga_purchase_failed is sent as written, not mapped to an af_ name.
        AppsFlyerLib.getInstance().trackEvent(EngineController.getInstance().getApplicationContext(), "ga_purchase_failed", eventMap);

        // Removing the saved order after the report means a later event with the same orderId
        // finds nothing and is dropped by the null check in trackEvent.
        PreferencesUtil.removeObject(EngineController.getInstance().getApplicationContext(), order.getOrderId());

        debug(true, eventMap, "ga_purchase_failed");
    }


    /**
     * 事件统计
     *
     * @param trackEvent 事件
     */
    @Override
    public void trackEvent(TrackEvent trackEvent) {
        // Routes engine events to AppsFlyer events. The order branches depend on a saved order.
        Debug.i(TAG, "name = " + trackEvent.getName() + " ,tag = " + trackEvent.getTag());

        // Any exception in the body is caught and logged below, so the event is lost but the
        // caller carries on; examples are a null active user, or an order branch reached without
        // an orderId so that order stays null.
        try {
            Map<String, Object> eventMap = new HashMap<>();
            Order order = null;
            // An order event whose saved order is gone is dropped; REGISTER, LOGIN and LOGIN_TP
            // name no order.
            if (trackEvent.getParam("orderId") != null) {
                // The stored object is cast to Order; an entry of another type throws
                // ClassCastException, which the catch block logs.
                order = (Order) PreferencesUtil.getObject(EngineController.getInstance().getApplicationContext(), trackEvent.getParam("orderId"));
                if (order == null)
                    return;
            }

            // Names with no case, such as VERIFIED_ORDER, match nothing and send no event.
            switch (trackEvent.getName()) {
                case "REGISTER"://注册事件
                    // A missing tpName falls back to a fixed name, which is sent both as the
                    // platform name and as the registration method.
                    String thirdPlatformName = trackEvent.getParam("tpName") == null ? "Northwind" : trackEvent.getParam("tpName");
                    eventMap.put(getEventParam("ga_user_id"), trackEvent.getParam("userId"));
                    eventMap.put(getEventParam("ga_tp_name"), thirdPlatformName);
                    eventMap.put(getEventParam("ga_complete_registration_method"), thirdPlatformName);

                    AppsFlyerLib.getInstance().trackEvent(EngineController.getInstance().getApplicationContext(), "af_complete_registration", eventMap);
                    debug(true, eventMap, "af_complete_registration");
                    break;
                case "LOGIN"://登录事件
                    String tpName = trackEvent.getParam("tpName") == null ? "Northwind" : trackEvent.getParam("tpName");
                    // Sets the SDK customer user id to the event's userId before sending af_login.
                    AppsFlyerLib.getInstance().setCustomerUserId(trackEvent.getParam("userId"));
                    eventMap.put(getEventParam("ga_user_id"), trackEvent.getParam("userId"));
                    eventMap.put(getEventParam("ga_tp_name"), tpName);
                    AppsFlyerLib.getInstance().trackEvent(EngineController.getInstance().getApplicationContext(), "af_login", eventMap);
                    // LOGIN sends the retention report before its debug log and LOGIN_TP after it;
                    // LOGIN_TP also sends tpName as given, with no fallback, so the value may be
                    // null.
                    reportRetentionEvent(trackEvent);
                    debug(true, eventMap, "af_login");
                    break;
                case "LOGIN_TP"://登录事件
                    AppsFlyerLib.getInstance().setCustomerUserId(trackEvent.getParam("userId"));
                    eventMap.put(getEventParam("ga_user_id"), trackEvent.getParam("userId"));
                    eventMap.put(getEventParam("ga_tp_name"), trackEvent.getParam("tpName"));
                    AppsFlyerLib.getInstance().trackEvent(EngineController.getInstance().getApplicationContext(), "af_login", eventMap);
                    debug(true, eventMap, "af_login");
                    reportRetentionEvent(trackEvent);
                    break;
                case "CREATE_ORDER"://创建订单
                    // CREATE_ORDER leaves the saved order in place so the later FINISH_ORDER or
                    // failure event for the same orderId can still load it.
                    eventMap.put(getEventParam("ga_user_id"), EngineController.getInstance().getUserManager().getActiveUser().getUserId());
                    eventMap.put(getEventParam("ga_tp_name"), EngineController.getInstance().getUserManager().getActiveUser().getThirdPlatformName());
                    // The amount goes under the price key here, whereas FINISH_ORDER puts it under
                    // the revenue key.
                    eventMap.put(getEventParam("ga_price"), order.getAmount());
                    eventMap.put(getEventParam("ga_content_type"), order.getProductName());
                    eventMap.put(getEventParam("ga_content_id"), order.getProductId());
                    eventMap.put(getEventParam("ga_currency"), order.getCurrency());
                    eventMap.put(getEventParam("ga_quantity"), order.getCount());
                    eventMap.put(getEventParam("ga_payment_info_available"), true);
                    eventMap.put(getEventParam("ga_pay_way"), order.getPayWay());
                    eventMap.put(getEventParam("ga_order_id"), order.getOrderId());
                    eventMap.put(getEventParam("ga_app_id"), TivicloudPlatform.getInstance().getAppID());
                    eventMap.put(getEventParam("ga_channel_id"), TivicloudPlatform.getInstance().getChannel());

                    eventMap.put(getEventParam("ga_game_server_id"), order.getServerId());
                    eventMap.put(getEventParam("ga_game_server_name"), order.getServerName());
                    eventMap.put(getEventParam("ga_game_user_id"), order.getGameUserId());
                    eventMap.put(getEventParam("ga_game_user_name"), order.getGameUsername());
                    eventMap.put(getEventParam("ga_created_at"), order.getCreatedAt());
                    eventMap.put(getEventParam("ga_created_date"), order.getCreatedDate());
                    eventMap.put(getEventParam("ga_updated_at"), order.getUpdatedAt());
                    eventMap.put(getEventParam("ga_updated_date"), order.getUpdatedDate());
                    AppsFlyerLib.getInstance().trackEvent(EngineController.getInstance().getApplicationContext(), "af_initiated_checkout", eventMap);
                    debug(true, eventMap, "af_initiated_checkout");
                    break;
                case "FINISH_ORDER"://支付成功
                    eventMap.put(getEventParam("ga_user_id"), EngineController.getInstance().getUserManager().getActiveUser().getUserId());
                    eventMap.put(getEventParam("ga_tp_name"), EngineController.getInstance().getUserManager().getActiveUser().getThirdPlatformName());
                    eventMap.put(getEventParam("ga_revenue"), order.getAmount());
                    eventMap.put(getEventParam("ga_content_type"), order.getProductName());
                    eventMap.put(getEventParam("ga_content_id"), order.getProductId());
                    eventMap.put(getEventParam("ga_currency"), order.getCurrency());
                    eventMap.put(getEventParam("ga_quantity"), order.getCount());
                    eventMap.put(getEventParam("ga_payment_info_available"), true);
                    eventMap.put(getEventParam("ga_pay_way"), order.getPayWay());
                    eventMap.put(getEventParam("ga_order_id"), order.getOrderId());
                    eventMap.put(getEventParam("ga_app_id"), TivicloudPlatform.getInstance().getAppID());
                    eventMap.put(getEventParam("ga_channel_id"), TivicloudPlatform.getInstance().getChannel());

                    eventMap.put(getEventParam("ga_game_server_id"), order.getServerId());
                    eventMap.put(getEventParam("ga_game_server_name"), order.getServerName());
                    eventMap.put(getEventParam("ga_game_user_id"), order.getGameUserId());
                    eventMap.put(getEventParam("ga_game_user_name"), order.getGameUsername());
                    eventMap.put(getEventParam("ga_created_at"), order.getCreatedAt());
                    eventMap.put(getEventParam("ga_created_date"), order.getCreatedDate());
                    eventMap.put(getEventParam("ga_updated_at"), order.getUpdatedAt());
                    eventMap.put(getEventParam("ga_updated_date"), order.getUpdatedDate());
                    AppsFlyerLib.getInstance().trackEvent(EngineController.getInstance().getApplicationContext(), "af_purchase", eventMap);
                    // The saved order is deleted once af_purchase is sent; the local order
                    // variable still holds it, so reportPayReachedEvent below still receives the
                    // full order.
                    PreferencesUtil.removeObject(EngineController.getInstance().getApplicationContext(), order.getOrderId());
                    debug(true, eventMap, "af_purchase");
                    reportPayReachedEvent(order);
                    break;
                case "CANCEL_PAY"://取消支付
                    reportPayFailed(eventMap, order, 2);
                    break;
                case "PAY_FAILED"://支付失败
                    reportPayFailed(eventMap, order, 3);
                    break;
                case "UPDATE_FAILED":
                    reportPayFailed(eventMap, order, 4);
                    break;
                case "CHECK_FAILED":
                    reportPayFailed(eventMap, order, 5);
                    break;
                case "CREATE_ORDER_FAILED":
                    // This branch reads product and game fields from the event's own params rather
                    // than a saved order, so it runs even when order is null; the ga_revenue param
                    // is sent under the price key and the reason is 1.
                    eventMap.put(getEventParam("ga_user_id"), EngineController.getInstance().getUserManager().getActiveUser().getUserId());
                    eventMap.put(getEventParam("ga_tp_name"), EngineController.getInstance().getUserManager().getActiveUser().getThirdPlatformName());
                    eventMap.put(getEventParam("ga_price"), trackEvent.getParam("ga_revenue"));
                    eventMap.put(getEventParam("ga_content_type"), trackEvent.getParam("ga_content_type"));
                    eventMap.put(getEventParam("ga_content_id"), trackEvent.getParam("ga_content_id"));
                    eventMap.put(getEventParam("ga_currency"), trackEvent.getParam("ga_currency"));
                    eventMap.put(getEventParam("ga_quantity"), trackEvent.getParam("ga_quantity"));
                    eventMap.put(getEventParam("ga_payment_info_available"), true);
                    eventMap.put(getEventParam("ga_app_id"), TivicloudPlatform.getInstance().getAppID());
                    eventMap.put(getEventParam("ga_channel_id"), TivicloudPlatform.getInstance().getChannel());

                    eventMap.put(getEventParam("ga_game_server_id"), trackEvent.getParam("ga_game_server_id"));
                    eventMap.put(getEventParam("ga_game_server_name"), trackEvent.getParam("ga_game_server_name"));
                    eventMap.put(getEventParam("ga_game_user_id"), trackEvent.getParam("ga_game_user_id"));
                    eventMap.put(getEventParam("ga_game_user_name"), trackEvent.getParam("ga_game_user_name"));
                    eventMap.put(getEventParam("ga_reason"), 1);
                    AppsFlyerLib.getInstance().trackEvent(EngineController.getInstance().getApplicationContext(), "ga_purchase_failed", eventMap);
                    debug(true, eventMap, "ga_purchase_failed");
            }

        } catch (Exception e) {
            Debug.w(TAG, "trackEvent throw exception ");
            Debug.w(e);
        }
    }
}
