// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api): a store with no
// Play Store behind it, so it answers unpaid: setup OK, details for the asked SKUs, purchases cancelled.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BillingClient {

    private static final String TAG = "BillingClient";

    /**
     * Test seam, set only by test code: while false (the default) every purchase ends
     * USER_CANCELED; while true a purchase of a SKU not owned yet succeeds and hands out a Purchase
     * with a purchase token and an order id. It stays as set until set back.
     */
    public static boolean testPurchaseSucceeds = false;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /** Purchases handed out and not consumed yet, by purchase token (touched on the main thread). */
    private final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Answers once, on the main thread: the setup is OK. */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /** The purchases handed out and not consumed yet (all are in-app products). */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            purchases.addAll(ownedPurchases.values());
        }
        return new Purchase.PurchasesResult(BillingResponseCode.OK, purchases);
    }

    /** Answers on the main thread with details for each asked in-app SKU. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        if (SkuType.INAPP.equals(params.getSkuType())) {
            for (String sku : params.getSkusList()) {
                skuDetailsList.add(new SkuDetails(sku, ""));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), skuDetailsList);
            }
        });
    }

    /**
     * The purchase screen opens (OK is returned) and its outcome reaches the PurchasesUpdatedListener
     * on the main thread: USER_CANCELED, unless testPurchaseSucceeds is set.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSkuDetails().getSku();
        Log.d(TAG, "launchBillingFlow " + sku);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!testPurchaseSucceeds) {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                } else if (isOwned(sku)) {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                } else {
                    Purchase purchase = newPurchase(sku);
                    ownedPurchases.put(purchase.getPurchaseToken(), purchase);
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Answers on the main thread: OK for a purchase handed out and not consumed, else ITEM_NOT_OWNED. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        Log.d(TAG, "consumeAsync " + params.getPurchaseToken() + " , payload " + params.getDeveloperPayload());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Purchase consumed = ownedPurchases.remove(params.getPurchaseToken());
                int responseCode = consumed != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
                listener.onConsumeResponse(new BillingResult(responseCode), params.getPurchaseToken());
            }
        });
    }

    private boolean isOwned(String sku) {
        for (Purchase purchase : ownedPurchases.values()) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /** A new purchase of sku: an order id and a purchase token; no store key here, so no signature. */
    private Purchase newPurchase(String sku) {
        String orderId = String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("developerPayload", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Purchase(json, "");
    }

    public static class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /** Purchases here are never pending, so there is nothing to enable. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /** Response codes of billing calls. */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** Product types. */
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }
}
