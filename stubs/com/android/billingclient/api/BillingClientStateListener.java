// Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient.api):
// the listener of the billing service connection.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
