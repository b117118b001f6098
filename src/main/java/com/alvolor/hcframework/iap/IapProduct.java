/*
 * Fetches the price of one Google Play product id, through either the ProductDetails API or the
 * older SkuDetails API, as chosen by queryDetailsAsync. The object passes itself as the listener
 * for both kinds of query. Each callback keeps only the result entries whose id matches productId,
 * stores them and copies price, formatted text and currency into the public fields. isBusy blocks
 * a second query until the first one's callback clears it, on success or failure. getOfferToken
 * reads productDetails, so it depends on an earlier successful product-details query.
 */
package com.alvolor.hcframework.iap;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class IapProduct implements ProductDetailsResponseListener, SkuDetailsResponseListener {
    private static final String TAG = "HCFramework";

    /**
     * Only the SkuDetails path sets this, and only the ProductDetails path sets productDetails.
     */
    public SkuDetails skuDetails;
    public ProductDetails productDetails;
    public String priceCurrencyCode;
    public String localizedPriceText;
    public long localizedPrice; // 1000000micros equals one unit of the currency
    /**
     * Set to true by the update methods and never reset, so it stays true after a later failed
     * query.
     */
    public boolean isPriceReady;
    public String productId;
    private final boolean isInApp;
    private final BillingClient billingClient;
    /**
     * True from the moment a query is sent until its callback runs; it guards both query paths.
     */
    private boolean isBusy;

    public IapProduct(BillingClient billingClient, String id, boolean isInApp) {
        this.billingClient = billingClient;
        productId = id;
        this.isInApp = isInApp;
    }

    // Call BillingClient.queryProductDetailsAsync() asynchronously.
    private void queryProductDetailsAsync() {
        // While a query is in flight, a new request is dropped, not queued.
        if (isBusy) return;
        String productType = isInApp ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
        ImmutableList<QueryProductDetailsParams.Product> productList =
                ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(productType)
                                .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        // Set just before the async call; onProductDetailsResponse clears it.
        isBusy = true;
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    }

    private void querySkuDetailsAsync() {
        if (isBusy) return;
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        String productType = isInApp ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(productType)
                .build();
        isBusy = true;
        billingClient.querySkuDetailsAsync(params, this);
    }

    private void updateProductDetails(ProductDetails details) {
        // A one-time offer is used first; the subscription offers are read only when it is absent.
        ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = details.getOneTimePurchaseOfferDetails();
        if (oneTimeOffer != null) {
            localizedPrice = oneTimeOffer.getPriceAmountMicros();
            localizedPriceText = oneTimeOffer.getFormattedPrice();
            priceCurrencyCode = oneTimeOffer.getPriceCurrencyCode();
            isPriceReady = true;
        } else {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = details.getSubscriptionOfferDetails();
            if (subscriptionOffers != null) {
                // Every phase of every offer overwrites the fields, so the values left are those
                // of the last phase of the last offer. Example: phases [free trial 0 micros,
                // monthly 4,990,000 micros] leave localizedPrice at 4,990,000.
                for (ProductDetails.SubscriptionOfferDetails subscriptionOffer : subscriptionOffers) {
                    ProductDetails.PricingPhases pricingPhases = subscriptionOffer.getPricingPhases();
                    for (ProductDetails.PricingPhase phase : pricingPhases.getPricingPhaseList()) {
                        localizedPrice = phase.getPriceAmountMicros();
                        localizedPriceText = phase.getFormattedPrice();
                        priceCurrencyCode = phase.getPriceCurrencyCode();
                        isPriceReady = true;
                    }
                }
            }
        }
    }

    private void updateSkuDetails(SkuDetails details) {
        localizedPrice = details.getPriceAmountMicros();
        localizedPriceText = details.getPrice();
        priceCurrencyCode = details.getPriceCurrencyCode();
        isPriceReady = true;
    }

    public String getOfferToken() {
        // Walks the offers in order and returns the first non-empty token, or an empty string when
        // there are no offers or none has a token.
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = productDetails.getSubscriptionOfferDetails();
        String offerToken = "";
        if (subscriptionOffers != null) {
            for (ProductDetails.SubscriptionOfferDetails subscriptionOffer : subscriptionOffers) {
                offerToken = subscriptionOffer.getOfferToken();
                if (!offerToken.isEmpty()) break;
            }
        }
        return offerToken;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        int responseCode = billingResult.getResponseCode();
        // An OK response with an empty list takes the failure branch and is logged as a warning.
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
            for (ProductDetails details : list) {
                // If no entry matches, the fields stay unchanged, yet the success line is still
                // logged.
                if (productId.equals(details.getProductId())) {
                    productDetails = details;
                    updateProductDetails(productDetails);
                }
            }

            Log.i(TAG, "Query product details success");
        } else {
            // The log suffix becomes ",list.size=0" or ",list=null".
            String tmp = ",list";
            if (list != null) {
                tmp += ".size=" + list.size();
            } else {
                tmp += "=null";
            }
            Log.w(TAG, "Failed to query product details! ProductId=" + productId +
                    ",message=" + billingResult.getDebugMessage() + ",responseCode=" + responseCode + tmp);
        }
        // Cleared on both branches, so a later query can run after a failure.
        isBusy = false;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
            for (SkuDetails details : list) {
                if (productId.equals(details.getSku())) {
                    skuDetails = details;
                    updateSkuDetails(skuDetails);
                }
            }

            Log.i(TAG, "Query sku details success");
        } else {
            String tmp = ",list";
            if (list != null) {
                tmp += ".size=" + list.size();
            } else {
                tmp += "=null";
            }
            Log.w(TAG, "Failed to query sku details! ProductId=" + productId +
                    ",message=" + billingResult.getDebugMessage() + ",responseCode=" + responseCode + tmp);
        }
        isBusy = false;
    }

    /**
     * Passing true uses the ProductDetails path; passing false uses the SkuDetails path.
     */
    public void queryDetailsAsync(boolean useProductDetails) {
        if (useProductDetails) {
            queryProductDetailsAsync();
        } else {
            querySkuDetailsAsync();
        }
    }
}
