// Part of the stand-in for Google Play billing (see BillingClient): the store's answer to one kind of call.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
