// Part of the stand-in for Google Play billing (see BillingClient): a catalog product as the older
// details query describes it.
package com.android.billingclient.api;

public class SkuDetails {
    final ProductDetails product;

    SkuDetails(ProductDetails product) {
        this.product = product;
    }

    public String getSku() {
        return product.getProductId();
    }

    public String getPrice() {
        return product.getFormattedPrice();
    }

    public long getPriceAmountMicros() {
        return product.priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return product.priceCurrencyCode;
    }
}
