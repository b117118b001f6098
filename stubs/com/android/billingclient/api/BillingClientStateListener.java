// Part of the stand-in for Google Play billing (see BillingClient): the store's answer to one kind of call.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
