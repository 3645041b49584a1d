// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient.api): a product as the
// store lists it. No store catalogue here, so only the SKU is known and the price is empty.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
