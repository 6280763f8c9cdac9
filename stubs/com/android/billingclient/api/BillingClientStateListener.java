// Stand-in for Google Play Billing: a listener the in-memory store calls on the main looper.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();
    void onBillingSetupFinished(BillingResult billingResult);
}
