/*
 * Routes a payment to either Google Play billing or the PayActivity flow after the server creates
 * an order. doPay claims a single in-flight slot with an atomic flag and sends a
 * CreateOrderRequest. Its success callback reads the pay type from the server's encoded config,
 * stores an Order in preferences, tracks the creation and posts the matching pay request to the
 * main thread. Within this class, only the PaymentEvent handler registered in the constructor
 * clears the flag, so a second doPay before that event shows a toast and starts nothing.
 */
package com.jaltalor.engine.manager.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.engine.manager.AbstractPaymentManager;
import com.jaltalor.entity.Order;
import com.jaltalor.event.Handle;
import com.jaltalor.event.PaymentEvent;
import com.jaltalor.event.handler.EventHandler;
import com.jaltalor.manager.PaymentManager;
import com.jaltalor.manager.TrackManager;
import com.jaltalor.network.CreateOrderRequest;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.PreferencesUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class UniformPaymentManagerImpl extends AbstractPaymentManager {
    private final String TAG = "TivicloudPaymentManager";
    private final String GOOGLE_PLATFORM_NAME = "google";
    /**
     * Pay-type codes as read from the config; any other value reaches the default branch in
     * onSuccess and fails the payment.
     */
    private final int TYPE_GOOGLE = 1;
    private final int TYPE_TIVICLOUD = 2;
    /**
     * Labels used when the server result has no "pay_way": type 1 gives "Google" and any other
     * type gives "MyCard".
     */
    private final String PAY_WAY_GOOGLE = "Google";
    private final String PAY_WAY_THIRD = "MyCard";
    private PaymentManager googlePaymentManager = null;
    private PaymentManager tivicloudPaymentManager = null;
    /**
     * Set true by doPay's compareAndSet and back to false by the PaymentEvent handler, so at most
     * one order creation runs at a time.
     */
    private AtomicBoolean isPaymentProcessing = new AtomicBoolean(false);
    /**
     * Filled by switchPaymentMethod on each call from the running app's package info.
     */
    private int _versionCode;
    private String _packageName;
    private String _versionName;
    public UniformPaymentManagerImpl(Context mContext){
        super();
        EngineController.getInstance().getEventDispatcher().registerEventHandler(new EventHandler() {
            @Handle(PaymentEvent.class)
            public void onPayment(PaymentEvent event) {
                event.getResult();
                // Any payment outcome frees the slot for the next doPay.
                UniformPaymentManagerImpl.this.isPaymentProcessing.set(false);

            }
        });
        // Each instance builds its own delegates; the Tivicloud one registers its own pay-result
        // handler with the dispatcher.
        if(googlePaymentManager == null){
            googlePaymentManager = new NewGooglePaymentManagerImpl();
        }
        if(tivicloudPaymentManager == null){
            tivicloudPaymentManager = new TivicloudPaymentManagerImpl(mContext);
        }
    }

    // Reads the pay type from the base64 "ggtype" config, by package, version code and product;
    // falls back to Google when the config can't be parsed.
    private int switchPaymentMethod(String productId, JSONObject _json){
            int paymentType = TYPE_GOOGLE;
        try {
                // The decoded JSON is searched as gamePayInfo, then package name, then version
                // code, then product id. If the product is missing it uses version_paytype, and if
                // the version code is missing it uses bundleId_paytype; at version 12 with no
                // entry for the product, the result is version_paytype under "12".
                byte[] encodeByte = _json.optString("ggtype").getBytes();
                byte[] temp =  Base64.decode(encodeByte,Base64.DEFAULT);
                String target_string = new String(temp);
                JSONObject mainObject = new JSONObject(target_string);
                JSONObject payInfo = mainObject.getJSONObject("gamePayInfo");
                _packageName = getActivityContext().getApplicationInfo().packageName;
                _versionCode = getActivityContext().getPackageManager().getPackageInfo(_packageName,0).versionCode;
                JSONObject versionInfo = payInfo.getJSONObject(_packageName);
                if(versionInfo.has(String.valueOf(_versionCode))) {
                    JSONObject versionCodeInfo = versionInfo.getJSONObject(String.valueOf(_versionCode));
                    if(versionCodeInfo.has(productId)) {
                        JSONObject productInfo = versionCodeInfo.getJSONObject(productId);
                        // Integer.valueOf throws NumberFormatException on non-numeric text, and
                        // Base64.decode may throw on bad input; neither is caught here, so both
                        // propagate to onSuccess's catch, which fails the payment.
                        paymentType = Integer.valueOf(productInfo.getString("product_paytype"));
                    }
                    else
                        paymentType = Integer.valueOf(versionCodeInfo.getString("version_paytype"));
                }
                else
                    paymentType = Integer.valueOf(versionInfo.getString("bundleId_paytype"));

        }catch (JSONException | PackageManager.NameNotFoundException e){
            Debug.w(TAG, "PaymentMethod parse error");
            Debug.w(e);
            return paymentType;
        }
        return paymentType;
    }

    @Override
    protected void doPay(final PaymentManager.PaymentRequest request){
        // When the slot is already taken, the else branch only shows a toast and calls no notify
        // method.
        if(isPaymentProcessing.compareAndSet(false,true))
        new CreateOrderRequest(GOOGLE_PLATFORM_NAME, request) {
            @Override
            protected void onError(int errorCode, String errorMessage) {
                Debug.w(TAG, "onCreateOrderFailed , errorCode = " + errorCode + "orderId = " + null + " , notifyPayFailed");
                // Code -16 goes to notifyUserTokenUnavailable and skips both the failure tracking
                // event and notifyPayFailed.
                if(errorCode == -16){
                    UniformPaymentManagerImpl.this.notifyUserTokenUnavailable();
                }else {
                    EngineController.getInstance().getTrackManager()
                            .trackEvent(new TrackManager.TrackEvent("CREATE_ORDER_FAILED")
                                    .addParam("ga_revenue", "" + request.getAmount())
                                    .addParam("ga_content_id", request.getProductId())
                                    .addParam("ga_content_type", "" + request.getProductName())
                                    .addParam("ga_currency", request.getCurrency())
                                    .addParam("ga_quantity", "" + request.getCount())
                                    .addParam("ga_game_user_id", "" + request.getGameUserId())
                                    .addParam("ga_game_user_name", "" + request.getGameUsername())
                                    .addParam("ga_game_server_id", "" + request.getServerId())
                                    .addParam("ga_game_server_name", "" + request.getServerName())
                            );
                    UniformPaymentManagerImpl.this.notifyPayFailed();
                }
            }

            @Override
            protected void onSuccess(final String orderId, JSONObject result) {
                try {
                    // The pay-type config is read from the same order-creation result.
                    final int paymentType = switchPaymentMethod(request.getProductId(), result);
                    String payWay = result.optString("pay_way");
                    // A pay_way from the server is kept; otherwise the label follows the pay type.
                    if(payWay == null || payWay.isEmpty()){
                        payWay = (paymentType == TYPE_GOOGLE)? PAY_WAY_GOOGLE : PAY_WAY_THIRD;
                    }
                    Order order = new Order(request);
                    order.setOrderId(orderId);
                    order.setPayWay(payWay);
                    order.setPaymentType(paymentType);
                    order.setPaySum(result.optDouble("paysum"));
                    // parseInt throws when create_at or update_at is missing or not an integer;
                    // the catch below then fails the payment before anything is stored or tracked.
                    order.setCreatedAt(Integer.parseInt(result.optString("create_at")));
                    order.setUpdatedAt(Integer.parseInt(result.optString("update_at")));
                    // The Order is saved in preferences under its order id before any pay flow
                    // starts.
                    PreferencesUtil.putObject(EngineController.getInstance().getApplicationContext(), orderId, order);

                    EngineController.getInstance().getTrackManager()
                            .trackEvent(new TrackManager.TrackEvent("CREATE_ORDER")
                                    .addParam("orderId", orderId)

                            );
                    switch (paymentType) {
                        case TYPE_GOOGLE:
                            // The cast relies on the constructor having built a
                            // NewGooglePaymentManagerImpl. When Google Play is unavailable the
                            // payment fails with no order id, although the order is already
                            // stored.
                            if (!((NewGooglePaymentManagerImpl) googlePaymentManager).isAvailable()) {
                                EngineController.getInstance().showToast("Device not support Google play.");
                                Debug.w(TAG, "Device not support Google play"
                                        + " , orderId = " + null + " , notifyPayFailed");
                                UniformPaymentManagerImpl.this.notifyPayFailed();
                                return;
                            }
                            // Both launches are posted to the main looper, so they run on the main
                            // thread whatever thread calls onSuccess.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ((NewGooglePaymentManagerImpl) googlePaymentManager).requestGooglePay(request, orderId);
                                }
                            });
                            break;
                        case TYPE_TIVICLOUD:
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ((TivicloudPaymentManagerImpl)tivicloudPaymentManager).requestTivicloudPay(request, orderId);
                                }
                            });

                            break;
                        // Pay types other than 1 and 2 fail with both the order id and the product
                        // id.
                        default:

                            UniformPaymentManagerImpl.this.notifyPayFailed(orderId, request.getProductId());
                            break;
                    }
                } catch (Exception e) {
                    // This catch also covers a failed cast or a parse error thrown out of
                    // switchPaymentMethod.
                    Debug.w(TAG, "doPay throw exception"
                            + " , orderId = " + orderId + " , notifyPayFailed");
                    Debug.w(e);
                    UniformPaymentManagerImpl.this.notifyPayFailed(orderId, request.getProductId());
                }
            }
        }.execute();

        else{
            EngineController.getInstance().showToast("Payment Processing, Try Later");
        }
    }

    @Override
    public void notifyActivityPayResult(int resultCode, String orderId, String productId) {
    }
}
