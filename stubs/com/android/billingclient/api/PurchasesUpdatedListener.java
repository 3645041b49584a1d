// Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient.api):
// the listener of purchase results (the list is null when nothing was bought).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
