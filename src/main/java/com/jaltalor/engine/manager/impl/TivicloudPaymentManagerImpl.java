/*
 * Opens PayActivity for an order and turns the activity's outcome into the matching pay
 * notification. The outcome arrives as an ActivityPayResultEvent through the engine's event
 * dispatcher, and the handler for it is registered in the constructor, so each instance adds one
 * handler. doPay and notifyActivityPayResult do nothing, so a payment starts only through
 * requestTivicloudPay, which UniformPaymentManagerImpl posts to the main thread.
 */
package com.jaltalor.engine.manager.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.engine.manager.AbstractPaymentManager;
import com.jaltalor.entity.User;
import com.jaltalor.event.Handle;
import com.jaltalor.event.exevent.ActivityPayResultEvent;
import com.jaltalor.event.handler.EventHandler;
import com.jaltalor.manager.PaymentManager;
import com.jaltalor.ui.pay.PayActivity;
import com.jaltalor.utils.Debug;

@SuppressLint("JavascriptInterface")
public class TivicloudPaymentManagerImpl extends AbstractPaymentManager {

    private final static String TAG = "TivicloudPaymentManager";
    /**
     * These result codes are compared against ActivityPayResultEvent.getResultCode(); no constant
     * has the value 3.
     */
    public static final int TIVICLOUD_RESPONSE_RESULT_OK = 0;
    public static final int TIVICLOUD_RESPONSE_RESULT_FAILED = 1;
    public static final int TIVICLOUD_RESPONSE_RESULT_CANCELED = 2;
    public static final int TIVICLOUD_RESPONSE_RESULT_PROCESSING = 4;
    private final static String TIVICLOUD_PLATFORM_NAME = "tivicloud";
    /**
     * Serves as both the Intent source and the context that starts PayActivity.
     */
    private Context mContext;
    public TivicloudPaymentManagerImpl(Context mContext){
        super();
        this.mContext = mContext;
        EngineController.getInstance().getEventDispatcher().registerEventHandler(new EventHandler() {
            @Handle(ActivityPayResultEvent.class)
            private void onActivityPayResult(ActivityPayResultEvent event) {
                // Each known code maps to one notify call with the event's order and product ids.
                switch (event.getResultCode()) {
                    case TIVICLOUD_RESPONSE_RESULT_OK:
                        Debug.w(TAG, "onActivityResult returns result ok.");
                        TivicloudPaymentManagerImpl.this.notifyPaySuccess(event.getOrderId(), event.getProductId());
                        break;
                    case TIVICLOUD_RESPONSE_RESULT_FAILED:
                        Debug.w(TAG, "onActivityResult returns result failed.");
                        TivicloudPaymentManagerImpl.this.notifyPayFailed(event.getOrderId(), event.getProductId());
                        break;
                    case TIVICLOUD_RESPONSE_RESULT_CANCELED:
                        Debug.w(TAG, "onActivityResult returns result cancel.");
                        TivicloudPaymentManagerImpl.this.notifyCancelPay(event.getOrderId(), event.getProductId());
                        break;
                    case TIVICLOUD_RESPONSE_RESULT_PROCESSING:
                        Debug.w(TAG, "onActivityResult returns result processing.");
                        TivicloudPaymentManagerImpl.this.notifyPayProcessing(event.getOrderId(), event.getProductId());
                        break;
                    // Any code outside the four constants, for example 3 or -1, is reported as a
                    // failed payment.
                    default:
                        TivicloudPaymentManagerImpl.this.notifyPayFailed(event.getOrderId(), event.getProductId());
                        break;
                }
            }
        });
    }

    @Override
    protected void doPay(PaymentManager.PaymentRequest request) {

    }

    @Override
    public void notifyActivityPayResult(int resultCode, String orderId, String productId) {

    }

    public void requestTivicloudPay(final PaymentManager.PaymentRequest request, String orderId){
        // Opens the payment activity for the given order.
        try{
            // The extras carry the request, the active user's id, the order id and the screen
            // orientation for PayActivity to read.
            Intent intent = new Intent(mContext, PayActivity.class);
            // A null active user makes user.getUserId() throw; that and any failure to start the
            // activity land in the catch below.
            User user = EngineController.getInstance().getUserManager().getActiveUser();
            intent.putExtra("request", request);
            intent.putExtra("userId",user.getUserId());
            intent.putExtra("orderId",orderId);
            intent.putExtra("screen_orientation",EngineController.getInstance().getScreenOrientation());
            mContext.startActivity(intent);

        } catch (Exception e) {
            Debug.w(TAG, "requestTivicloudPay throws Exception "
                    + " , orderId = " + orderId + " , notifyPayFailed");
            Debug.w(e);
            // The failure is reported with the order id and a null product id.
            notifyPayFailed(orderId, null);
        }
    }
}
