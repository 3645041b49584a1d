// Stand-in for Google Play Billing's Purchase (com.android.billingclient.api): a purchase the
// stand-in store handed out, kept as its original JSON and signature.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

public class Purchase {

    private final JSONObject json;
    private final String signature;

    Purchase(JSONObject json, String signature) {
        this.json = json;
        this.signature = signature;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    String getSku() {
        return json.optString("productId");
    }

    public String getOriginalJson() {
        return json.toString();
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getSignature() {
        return signature;
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    /** The answer of queryPurchases: a response code and the purchases owned. */
    public static class PurchasesResult {

        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
