/*
 * Tracker that sends no events: its only effect is to delete the order saved in preferences under
 * the event's orderId once a payment ends.
 */
package com.jaltalor.engine.track;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.entity.Order;
import com.jaltalor.manager.TrackManager.TrackEvent;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.PreferencesUtil;

import java.util.Map;

public class BlankTracker extends AdTracker {

    private final String TAG = "BlankTracker";

    public BlankTracker(Map<String, String> params) {
        super(params);
    }

    /**
     * Both report overrides are empty, so pay-reached and retention reports send nothing.
     */
    @Override
    void trackPayReached(double payAmount, Order order) {

    }

    @Override
    void trackRetention(int retentionDay, TrackEvent trackEvent) {
    }

    @Override
    public void trackEvent(TrackEvent trackEvent) {
        Debug.i(TAG, "name = " + trackEvent.getName() + " ,tag = " + trackEvent.getTag());

        try {
            // The order is looked up for every event, REGISTER and LOGIN included; when nothing is
            // saved under orderId the method returns before the switch, so only events with a
            // found order reach it.
            Order order = (Order) PreferencesUtil.getObject(EngineController.getInstance().getApplicationContext(), trackEvent.getParam("orderId"));
            if (order == null)
                return;

            switch (trackEvent.getName()) {
                case "REGISTER"://注册事件
                    break;
                case "LOGIN"://登录事件
                    break;
                case "LOGIN_TP"://登录事件
                    break;
                case "CREATE_ORDER"://创建订单
                    break;
                case "FINISH_ORDER"://支付成功
                    // FINISH_ORDER, CANCEL_PAY, PAY_FAILED, UPDATE_FAILED and CHECK_FAILED delete
                    // the saved order, so a repeated event for the same orderId stops at the null
                    // check; the other names leave it stored.
                    PreferencesUtil.removeObject(EngineController.getInstance().getApplicationContext(), order.getOrderId());
                    break;
                case "CANCEL_PAY"://取消支付
                    PreferencesUtil.removeObject(EngineController.getInstance().getApplicationContext(), order.getOrderId());
                    break;
                case "PAY_FAILED"://支付失败
                    PreferencesUtil.removeObject(EngineController.getInstance().getApplicationContext(), order.getOrderId());
                    break;
                case "UPDATE_FAILED":
                    PreferencesUtil.removeObject(EngineController.getInstance().getApplicationContext(), order.getOrderId());
                    break;
                case "CHECK_FAILED":
                    PreferencesUtil.removeObject(EngineController.getInstance().getApplicationContext(), order.getOrderId());
                    break;
                case "VERIFIED_ORDER":
                    break;
                case "CREATE_ORDER_FAILED":
                    break;
            }

        } catch (Exception e) {
            // A lookup or cast failure is logged here and the event is ignored.
            Debug.w(TAG, "trackEvent throw exception ");
            Debug.w(e);
        }
    }
}
