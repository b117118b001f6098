// Stand-in for Google Play billing's client and the Play Store behind it (a billing service that
// can't be had here). The store is process-wide: a product exists only once a caller adds it to the
// catalog, and purchases are held by token until consumed. Every answer arrives on the main looper,
// as the real client's do. A billing flow answers USER_CANCELED with no purchase unless a test's
// own call to payNextFlow() has paid the next one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static class SkuType {
        public static final String INAPP = ProductType.INAPP;
        public static final String SUBS = ProductType.SUBS;
    }

    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean nextFlowPaid;
    private static int purchaseCount;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * No method here checks this flag, so queries, consumes and billing flows answer OK even
     * before startConnection or after endConnection, where the library answers
     * SERVICE_DISCONNECTED when the client is not ready.
     */
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Puts a product in the store's catalog; productType is ProductType.INAPP or SUBS. */
    public static void addProduct(String productId, String productType, long priceAmountMicros, String priceCurrencyCode) {
        catalog.put(productId, new ProductDetails(productId, productType, priceAmountMicros, priceCurrencyCode));
    }

    /** Pays the next billing flow. Only a test calls this: nothing in the stand-in pays by itself. */
    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored in this stub, and build() accepts a builder that never called it, while the
         * library's build() throws unless pending purchases are enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static Purchase heldPurchase(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /** The answer to an action on a purchase found by token, or on none. */
    private static BillingResult heldResult(Purchase purchase) {
        return purchase != null
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase holds this token");
    }

    public BillingResult isFeatureSupported(String feature) {
        return FeatureType.PRODUCT_DETAILS.equals(feature)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not supported by the store stand-in");
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return connected;
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = catalog.get(product.productId);
            if (details != null && details.productType.equals(product.productType)) {
                found.add(details);
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            ProductDetails details = catalog.get(sku);
            if (details != null && details.productType.equals(params.type)) {
                found.add(new SkuDetails(details));
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        queryPurchasesAsync(params.productType, responseListener);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.product.productType.equals(productType)) {
                found.add(purchase);
            }
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = heldPurchase(params.purchaseToken);
        if (purchase != null) {
            purchases.remove(purchase);
        }
        BillingResult result = heldResult(purchase);
        mainHandler.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = heldPurchase(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        BillingResult result = heldResult(purchase);
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean paid = nextFlowPaid;
        nextFlowPaid = false;
        ProductDetails product = params.skuDetails != null
                ? params.skuDetails.product
                : params.productDetailsParamsList.get(0).productDetails;
        if (catalog.get(product.getProductId()) != product) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Not in the catalog");
        }

        for (Purchase purchase : purchases) {
            if (purchase.product == product) {
                mainHandler.post(() -> listener.onPurchasesUpdated(
                        result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"), null));
                return result(BillingResponseCode.OK, "");
            }
        }

        if (!paid) {
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "The user closed the billing flow"), null));
            return result(BillingResponseCode.OK, "");
        }

        if (params.subscriptionUpdateParams != null) {
            purchases.remove(heldPurchase(params.subscriptionUpdateParams.oldPurchaseToken));
        }
        Purchase purchase = new Purchase(product, context.getPackageName(), ++purchaseCount);
        purchases.add(purchase);
        mainHandler.post(() -> listener.onPurchasesUpdated(
                result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK, "");
    }
}
