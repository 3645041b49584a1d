/*
 * Runs in-app purchases through the Google Play Billing client and reports results through the
 * notify methods inherited from AbstractPaymentManager. The constructor registers a login handler,
 * a successful login connects the BillingClient, and the connection callbacks set the available
 * flag. requestGooglePay stores the order id, querySkuDetailsAsync fetches the product's details
 * and launchBillingFlow opens the purchase screen. Results return through the
 * PurchasesUpdatedListener, which records the Google order id in OrderStore and calls
 * verifyPurchase; the server check then consumes the purchase or schedules a retry. The
 * sevengaOrderId field is shared by all these steps and holds only the most recent request's order
 * id.
 */
package com.jaltalor.engine.manager.impl;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.engine.manager.AbstractPaymentManager;
import com.jaltalor.event.Handle;
import com.jaltalor.event.UserLoginEvent;
import com.jaltalor.event.handler.EventHandler;
import com.jaltalor.manager.PaymentManager;
import com.jaltalor.manager.TrackManager;
import com.jaltalor.network.UpdateGoogleOrderRequest;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.OrderStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NewGooglePaymentManagerImpl extends AbstractPaymentManager {

    protected static final String GOOGLE_PLATFORM_NAME = "google";
    private static final String TAG = "GooglePaymentManagerImplnew";
    /**
     * Set true only when billing setup finishes with OK and false on a setup error or disconnect;
     * requestGooglePay and the login handler both read it.
     */
    private AtomicBoolean available = new AtomicBoolean(false);
    private BillingClient billingClient;
    /**
     * Order id of the latest requestGooglePay call; the purchase listener and several failure
     * paths read this field instead of a per-request value.
     */
    private String sevengaOrderId;

    public NewGooglePaymentManagerImpl() {
        init();
    }

    private void initGoogleBillingClient() {
        // The client is built once; later calls reuse it and only call startConnection again.
        if (billingClient == null) {
            /**
             * 调用setListener 确保注册。
             * enablePendingPurchases 启用处在pending 状态的
             */
            billingClient = BillingClient.newBuilder(EngineController.getInstance().getContext()).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                    // An OK code with a null purchase list skips this branch and matches none of
                    // the specific codes below, so it ends in the final else and is reported as a
                    // failed payment.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            //支付完成后  保存下 google SDK生成的订单号
                            OrderStore.saveOrderId(sevengaOrderId,purchase.getOrderId());
                            // 执行验证服务器端，验证通过后回调支付成功
                            verifyPurchase(sevengaOrderId,purchase);
                        }
                    } else {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            Debug.i(TAG, "onPurchasesUpdated  USER_CANCELED =" + BillingClient.BillingResponseCode.USER_CANCELED);
                            notifyCancelPay(sevengaOrderId, null);
                            showToast("user canceled");
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                            Debug.i(TAG, "onPurchasesUpdated SERVICE_DISCONNECTED=" + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
                            notifyPayFailed(sevengaOrderId, null);
                            showToast("service disconnected");
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            Debug.i(TAG, "onPurchasesUpdated ITEM_ALREADY_OWNED=" + BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
                            showToast("item already owned，Please try in later");
                            //查询所有已购的SKU
                            Purchase.PurchasesResult purchasesQueryResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                            if (purchasesQueryResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                for (Purchase purchase : purchasesQueryResult.getPurchasesList()) {
                                    Debug.i(TAG, "handlePurchase getOrderId" + purchase.getOrderId());
                                    Debug.i(TAG, "onPurchasesUpdated SharedPreferencesConfig getOrderId=" + OrderStore.getOrderId(purchase.getOrderId()) );
                                    verifyPurchase(OrderStore.getOrderId(purchase.getOrderId()), purchase);
                                }
                            }
                        } else {
                            Debug.i(TAG, "payment is response  code= " + billingResult.getResponseCode());
                            notifyPayFailed(sevengaOrderId, null);
                            showToast("payment is response    code= " + billingResult.getResponseCode());
                        }

                    }
                }

            }).build();
        }

        /**
         * google 支付client 服务连接
         */
        billingClient.startConnection(new BillingClientStateListener() {
            /**
             * 当google支付服务断开的时候 调用
             */
            @Override
            public void onBillingServiceDisconnected() {
                Debug.i(TAG, "google Service link failure");
                available.set(false);
                showToast("google Service link ServiceDisconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Debug.i(TAG, "billing client onBillingSetupFinished , response code = " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    available.set(true);

                } else {
                    showToast("billing client disconnect");
                    available.set(false);
                }
            }
        });
    }

    /**
     * Does nothing; purchases in this class start through requestGooglePay.
     */
    @Override
    protected void doPay(PaymentManager.PaymentRequest request) {

    }

    /**
     * 向服务器验证购买，成功或签名错误时消费该购买，服务器或网络错误时一分钟后重试
     */
    private void verifyPurchase(final String sevengaOrderId, final Purchase purchase) {

        // Sends the purchase's Google order id, original JSON, token, signature and developer
        // payload for server verification.
        Map<String, String> params = new HashMap<>();
        params.put("platform_orderid", purchase.getOrderId());
        params.put("platform_reciept", purchase.getOriginalJson());
        params.put("platform_purchasetoken", purchase.getPurchaseToken());
        params.put("platform_signature", purchase.getSignature());
        params.put("platform_developerpayload", purchase.getDeveloperPayload());
        new UpdateGoogleOrderRequest(sevengaOrderId, 3, params) {
            @Override
            protected void onUpdateSuccess() {
                Debug.i(TAG, "onUpdateOrderSuccess orderId : " + sevengaOrderId);
                //google 支付成功回调
                NewGooglePaymentManagerImpl.this.notifyPaySuccess(sevengaOrderId, null);
                consumePurchase(purchase);
                EngineController.getInstance().getTrackManager().trackEvent(new TrackManager.TrackEvent("FINISH_ORDER").addParam("orderId", sevengaOrderId));
                // Removes the entry keyed by sevengaOrderId; a successful consume separately
                // removes the entry keyed by the Google order id.
                OrderStore.removeOrderId(sevengaOrderId);
            }

            @Override
            protected void onUpdateFailure(int errorCode, String message) {
                Debug.i(TAG, "onUpdateOrderFailed orderId : " + sevengaOrderId);
                // Zero and negative codes other than -10 are logged as a sign error, reported as
                // failed and consumed; for example 0 or -5 consume, while -10 or any positive code
                // such as 500 goes to the retry branch.
                if (errorCode <= 0 && errorCode != -10) {
                    Debug.i(TAG, "Sign error , Consume this purchase.");
                    EngineController.getInstance().getTrackManager().trackEvent(new TrackManager.TrackEvent("UPDATE_FAILED").addParam("orderId", sevengaOrderId));
                    NewGooglePaymentManagerImpl.this.notifyPayFailed(sevengaOrderId, null);
                    consumePurchase(purchase);
                } else {
                    Debug.i(TAG, "Server or network error , Try to update it one minute later.");
                    // Re-runs the whole verification with the same purchase after 60000 ms; there
                    // is no attempt limit, since each failure in this branch schedules the next
                    // try.
                    EngineController.getInstance().runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            verifyPurchase(sevengaOrderId, purchase);
                        }
                    }, 60000);
                }
            }
        }.execute();
    }

    /**
     * 消费购买
     */
    public void consumePurchase(final Purchase purchase) {
        Debug.i(TAG, "consumePurchase DeveloperPayload" + purchase.getDeveloperPayload());
        Debug.i(TAG, "consumePurchase OriginalJson" + purchase.getOriginalJson());
        Debug.i(TAG, "consumePurchase getPurchaseToken" + purchase.getPurchaseToken());
        Debug.i(TAG, "consumePurchase getOrderId" + purchase.getOrderId());
        Debug.i(TAG, "consumePurchase getSignature" + purchase.getSignature());
        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .setDeveloperPayload(purchase.getDeveloperPayload())
                .build();
        // Only an OK consume result removes the OrderStore entry; any other result leaves the
        // entry in place and is not reported.
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    OrderStore.removeOrderId(purchase.getOrderId());
                    Debug.i(TAG, "handlePurchase getOrderId" + purchase.getOrderId());
                    Debug.i(TAG, "onPurchasesUpdated removeOrderId getOrderId=" + OrderStore.getOrderId(purchase.getOrderId()));
                }
            }
        });
    }


    /**
     * 登录监听 做为google支付初始化
     */
    public void init() {
        // Registered once at construction; on each login with result 0 it reconnects only while
        // available is false, so a login after a disconnect sets up billing again.
        EngineController.getInstance().getEventDispatcher().registerEventHandler(new EventHandler() {
            @Handle(UserLoginEvent.class)
            private void onUserLogin(UserLoginEvent event) {
                if (event.getResult() == 0) {
                    Debug.w(TAG, "billingClient : ");
                    if (!available.get()) {
                        initGoogleBillingClient();
                    }
                }
            }
        });

    }

    public boolean isAvailable() {
        return available.get();
    }

    @Override
    public void notifyActivityPayResult(int requestCode, String code, String message) {
    }

    public void launchBillingFlow(SkuDetails skuDetails, String sevengaOrderId) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        Debug.i(TAG, "launchBillingFlow start ");
        // The engine context must be an Activity for this cast to succeed, since the billing flow
        // is launched from it.
        BillingResult billingResult = billingClient.launchBillingFlow((Activity) EngineController.getInstance().getContext(), billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        Debug.i(TAG, "launchBillingFlow responseCode =" + responseCode);

        // Only the launch itself is checked here; the purchase outcome arrives later in
        // onPurchasesUpdated. A failure reports the sevengaOrderId field, not the parameter.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            notifyPayFailed(this.sevengaOrderId, null);
            showToast("launch google payment failed, is response code =0");
        }

    }


    /**
     * 这里查询skuDetailsList 列表。
     */
    public void querySkuDetailsAsync(String id, final String sevengaOrderId) {
        Debug.i(TAG, "querySkuDetailsAsync  id=" + id);
        List<String> skus = new ArrayList<String>();
        skus.add(id);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skus).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Debug.i(TAG, "onSkuDetailsResponse code=" + BillingClient.BillingResponseCode.OK);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    Debug.i(TAG, "onSkuDetailsResponse skuDetailsList=" + skuDetailsList.size());

                    if (skuDetailsList.size() > 0) {
                        // One SKU id is requested, but every returned entry gets its own
                        // launchBillingFlow call.
                        for (SkuDetails skuDetail : skuDetailsList) {
                            String sku = skuDetail.getSku();
                            String price = skuDetail.getPrice();
                            Debug.i(TAG, "querySkuDetailsAsync onSkuDetailsResponse sku=" + sku);
                            Debug.i(TAG, "querySkuDetailsAsync onSkuDetailsResponse price=" + price);
                            launchBillingFlow(skuDetail,sevengaOrderId);
                        }
                    }else{
                        showToast("google sku list failed");
                        // An empty list and a non-OK query both fail the request using the field's
                        // order id rather than the parameter.
                        notifyPayFailed(NewGooglePaymentManagerImpl.this.sevengaOrderId, null);
                    }

                }else{
                    notifyPayFailed(NewGooglePaymentManagerImpl.this.sevengaOrderId, null);
                    showToast("google query sku list failed, is response code =0");
                }
            }


        });
    }

    /**
     * 通知google 平台去获取物品列表信息
     */
    public void requestGooglePay(PaymentManager.PaymentRequest paymentRequest, String sevengaOrderId) {
        // Stored before the availability check so the failure report and later listener callbacks
        // use this order id.
        this.sevengaOrderId = sevengaOrderId;
        if (available.get()) {
            querySkuDetailsAsync(paymentRequest.getProductId(),sevengaOrderId);
        } else {
            showToast("Google Service connect failure, try to re-connect service ， plz try on later");
            // While unavailable, the request fails at once and a reconnection starts; the caller
            // has to retry after setup finishes with OK.
            initGoogleBillingClient();
            notifyPayFailed(sevengaOrderId, null);
        }

    }

    /**
     * 显示弹框
     */
    protected void showToast(final String msg) {
        // Posted to the main thread so callers on any thread, including billing callbacks, can
        // show a toast.
        EngineController.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EngineController.getInstance().getContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

}
