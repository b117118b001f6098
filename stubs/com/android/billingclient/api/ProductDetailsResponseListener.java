// Part of the stand-in for Google Play billing (see BillingClient): the store's answer to one kind of call.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
