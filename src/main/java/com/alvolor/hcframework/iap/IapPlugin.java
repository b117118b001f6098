/*
 * Connects Google Play Billing to a Unity scene by sending JSON strings through UnitySendMessage
 * to the HCFrameworkReceiver object. A single shared instance holds the BillingClient, the
 * configured product ids, one IapProduct per id and a map of owned purchases. initBilling builds
 * everything and connects, and a successful setup queries details and purchases and reports
 * OnInitSuccess. The buy, subscribe and upgrade calls launch the billing flow, and
 * onPurchasesUpdated routes each new purchase to OnTransactionVerify. Unity then answers through
 * onVerifyProduct, which consumes or acknowledges the purchase and reports completion or failure.
 * Only the latest verified purchase and the latest requested product id are tracked, so these
 * flows are meant to run one at a time.
 */
package com.alvolor.hcframework.iap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.alvolor.hcframework.network.NetworkChangeHandler;
import com.alvolor.hcframework.utils.StringCallbackListener;
import com.alvolor.hcframework.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's PurchasesUpdatedListener in initialize, so every purchase-flow result
 * arrives at onPurchasesUpdated.
 */
public class IapPlugin implements PurchasesUpdatedListener {

    private static final String TAG = "HCFramework";
    /**
     * Name of the Unity scene object that receives every callback message sent by the private on*
     * methods below.
     */
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    /**
     * Set by initBilling so initialize runs only once per process; isReady also requires it before
     * any billing call is allowed.
     */
    private static boolean isInit = false;
    private static IapPlugin instance;
    private Activity unityActivity;
    private BillingClient billingClient;
    /**
     * Purchase most recently sent to Unity for verification; onVerifyProductEnd acts only on this
     * one, so a second OnTransactionVerify before Unity answers replaces the first.
     */
    private Purchase lastVerifyPurchase;
    /**
     * Ids consumed after successful verification; ids absent here are acknowledged instead.
     */
    private List<String> consumableProductList = new ArrayList<>();
    /**
     * Consumable and non-consumable ids together, treated as in-app products; consumeOwnerItem
     * only accepts ids from this list.
     */
    private final List<String> inAppList = new ArrayList<>();
    private List<String> subscriptionList = new ArrayList<>();
    /**
     * Id of the last launched purchase flow, read by the ITEM_ALREADY_OWNED branch and by
     * getResponseFromPurchase, which also clears it after writing it into a message without a
     * purchase.
     */
    private String lastBuyProductId = "";
    /**
     * Remaining automatic reconnect attempts; each scheduled retry decrements it and nothing in
     * this class raises it again, so at most ten retries happen for the object's lifetime.
     */
    private int autoReconnectCount = 10;
    private final Map<String, IapProduct> productMap = new HashMap<>();
    /**
     * Product id to its PURCHASED purchase; a purchase covering several ids is stored once under
     * each id.
     */
    private final Map<String, Purchase> ownedItems = new HashMap<>();
    /**
     * Response code to constant name, used for the ErrorCodeString field; codes not listed are
     * reported as "Unknown".
     */
    private final Map<Integer, String> billingResponseCodeStringMap = new HashMap<>();
    /**
     * Chooses between the ProductDetails flow and the older SkuDetails flow in every purchase
     * path; set once in initialize.
     */
    public boolean isProductDetailsSupported = true;

    // -------------- Init Method ------------------

    public static void initBilling(
        String consumableProductIdCSV,
        String nonConsumableProductIdCSV,
        String subscriptionProductIdCSV) {
        // Later calls are ignored, even with different product lists.
        if (!isInit) {
            IapPlugin billing = getInstance();
            billing.initialize(consumableProductIdCSV, nonConsumableProductIdCSV, subscriptionProductIdCSV);
            // Set even when initialize returned early for lack of an activity; isReady still stays
            // false in that case because no client exists.
            isInit = true;
        }
    }

    /**
     * Created lazily; after onActivityDestroy the next call returns a fresh object with no client,
     * so isReady is false on it.
     */
    public static IapPlugin getInstance() {
        if (instance == null) {
            instance = new IapPlugin();
        }
        return instance;
    }

    /**
     * Ends the connection only when it is ready, then drops the singleton so its maps and client
     * are released.
     */
    public static void onActivityDestroy() {
        if (instance == null) return;

        if (isReady()) {
            instance.billingClient.endConnection();
            instance.billingClient = null;
        }
        instance = null;
    }

    private void initialize(String consumableProductIdCSV,
                            String nonConsumableProductIdCSV,
                            String subscriptionProductIdCSV) {
        consumableProductList = Utilities.getInstance().stringToList(consumableProductIdCSV);
        List<String> nonConsumableProductList = Utilities.getInstance().stringToList(nonConsumableProductIdCSV);
        // inAppList is final, so ids are appended; both input lists can be empty, leaving only
        // subscriptions.
        inAppList.addAll(consumableProductList);
        inAppList.addAll(nonConsumableProductList);
        subscriptionList = Utilities.getInstance().stringToList(subscriptionProductIdCSV);

        // Names of the library's BillingResponseCode constants, so Unity receives a readable code
        // in every message that carries a BillingResult.
        billingResponseCodeStringMap.put(-3, "SERVICE_TIMEOUT");
        billingResponseCodeStringMap.put(-2, "FEATURE_NOT_SUPPORTED");
        billingResponseCodeStringMap.put(-1, "SERVICE_DISCONNECTED");
        billingResponseCodeStringMap.put(0, "OK");
        billingResponseCodeStringMap.put(1, "USER_CANCELED");
        billingResponseCodeStringMap.put(2, "SERVICE_UNAVAILABLE");
        billingResponseCodeStringMap.put(3, "BILLING_UNAVAILABLE");
        billingResponseCodeStringMap.put(4, "ITEM_UNAVAILABLE");
        billingResponseCodeStringMap.put(5, "DEVELOPER_ERROR");
        billingResponseCodeStringMap.put(6, "ERROR");
        billingResponseCodeStringMap.put(7, "ITEM_ALREADY_OWNED");
        billingResponseCodeStringMap.put(8, "ITEM_NOT_OWNED");

        Log.i(TAG, "Initialize consumable: " + consumableProductList.size());
        Log.i(TAG, "Initialize non consumable: " + nonConsumableProductList.size());
        Log.i(TAG, "Initialize subscription: " + subscriptionList.size());

        // Without an activity no client is built and no products are registered, so every public
        // call that checks isReady returns early.
        unityActivity = Utilities.getInstance().getUnityActivity();
        if (unityActivity == null) {
            return;
        }

        // The client sends purchase updates to this object; pending purchases are enabled, though
        // the shown code only logs them.
        billingClient = BillingClient.newBuilder(unityActivity)
            .setListener(this)
            .enablePendingPurchases()
            .build();
        // The ProductDetails path is used only when the client reports that feature as OK; any
        // other answer switches every flow to SkuDetails.
        isProductDetailsSupported = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK;

        // Each id gets an IapProduct tied to the client; the boolean is true for in-app ids and
        // false for subscription ids.
        productMap.clear();
        for (String productId : inAppList) {
            productMap.put(productId, new IapProduct(billingClient, productId, true));
        }
        for (String productId : subscriptionList) {
            productMap.put(productId, new IapProduct(billingClient, productId, false));
        }

        // On first use startConnection returns false, so these queries instead run from
        // onBillingSetupFinished once the connection is up.
        if (startConnection()) {
            queryProductDetails();
            queryPurchases();
        }
    }

    /**
     * Sends the cached details of one product to Unity; nothing is sent when the client is not
     * ready, the id is unknown or its details have not arrived yet.
     */
    public static void queryProductDetail(String productId) {
        if (!isReady()) {
            return;
        }

        final IapProduct product = getInstance().productMap.get(productId);
        if (product != null && product.productDetails != null) {
            getInstance().onQueryProductDetail(product.productDetails.toString());
        }
    }

    /**
     * Asks every registered product to load its details, using whichever API
     * isProductDetailsSupported selects.
     */
    private void queryProductDetails() {
        Runnable executeFun = () -> {
            // Guards against the client being cleared by onActivityDestroy before the runnable
            // executes.
            if (billingClient == null) {
                return;
            }
            for (IapProduct product : productMap.values()) {
                product.queryDetailsAsync(isProductDetailsSupported);
            }
        };
        // When not connected, startConnection begins connecting and the setup callback calls this
        // method again.
        if (startConnection()) {
            executeFun.run();
        }
    }

    /**
     * Rebuilds ownedItems from the store by querying in-app and subscription purchases, and
     * re-sends any purchase still needing verification.
     */
    private void queryPurchases() {
        if (billingClient == null) {
            return;
        }
        // Returns without querying; a successful connection calls this method again from
        // onBillingSetupFinished.
        if (!billingClient.isReady()) {
            startConnection();
            return;
        }

        // Cleared once before both asynchronous queries; their callbacks fill the same map, so the
        // result combines both product types.
        ownedItems.clear();

        // One listener serves both queries; an error or an empty list simply adds nothing to
        // ownedItems.
        PurchasesResponseListener listener = (result, purchases) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    int purchaseState = purchase.getPurchaseState();
                    // Only PURCHASED purchases count as owned; pending ones are logged and all
                    // other states skipped.
                    if (purchaseState != Purchase.PurchaseState.PURCHASED) {
                        if (purchaseState == Purchase.PurchaseState.PENDING) {
                            Log.i(TAG, "queryPurchases: Pending IDs=" + Utilities.getInstance().listToString(purchase.getProducts()));
                        }
                        continue;
                    }

                    List<String> productList = purchase.getProducts();
                    for (String productId : productList) {
                        ownedItems.put(productId, purchase);
                    }

                    // A consumable still returned by the store has not been consumed yet, so it
                    // always goes back to verification; other products only when not yet
                    // acknowledged.
                    if (hasConsumableProduct(productList)) {
                        onTransactionVerify(purchase);
                    } else if (!purchase.isAcknowledged()) {
                        onTransactionVerify(purchase);
                    }
                }
            }
        };

        QueryPurchasesParams inAppParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build();
        billingClient.queryPurchasesAsync(inAppParams, listener);

        QueryPurchasesParams subscriptionParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build();
        billingClient.queryPurchasesAsync(subscriptionParams, listener);
    }

    // -------------------- Android Purchase Listener --------------------

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Checks run in a fixed order: cancellation first, regardless of network, then the offline
        // check, then the response code.
        int responseCodeInt = result.getResponseCode();

        // Only the first purchase is used by the cancel, failure and restore callbacks; it stays
        // null when the list is null or empty.
        Purchase nullablePurchase = null;
        if (purchases != null && !purchases.isEmpty()) {
            nullablePurchase = purchases.get(0);
        }

        if (responseCodeInt == BillingClient.BillingResponseCode.USER_CANCELED) {
            onTransactionCancelled(nullablePurchase, result);
            return;
        }

        // Any non-cancel result while offline is reported as a failure, even an OK result, so such
        // purchases are not verified here; queryPurchases picks them up later.
        if (!NetworkChangeHandler.getInstance().connectedStatus) {
            onTransactionFailed(nullablePurchase, result, "The network is not available!");
            return;
        }

        // Every purchase in the list is handled, and a null list with OK sends nothing to Unity.
        if (responseCodeInt == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handleUpdatedPurchase(purchase, result);
                }
            }
        } else if (responseCodeInt == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // For a consumable, the unconsumed purchase is reloaded by queryPurchases, whose
            // listener re-sends it for verification; for other products it is reported as
            // restored.
            Log.i(TAG, "Product already owned: lastBuyProductId=" + lastBuyProductId);
            if (consumableProductList.contains(lastBuyProductId)) {
                queryPurchases();
            } else if (nullablePurchase != null) {
                onTransactionRestored(nullablePurchase, result);
            } else if (isProductOwned(lastBuyProductId)) {
                Purchase purchase = ownedItems.get(lastBuyProductId);
                onTransactionRestored(purchase, result);
            }
        } else {
            // Every other code, for example 6 (ERROR) or 2 (SERVICE_UNAVAILABLE), becomes
            // OnTransactionFailed with the debug message.
            Log.w(TAG, "onPurchasesUpdated: responseCode=" + responseCodeInt + ",debug message=" + result.getDebugMessage());
            onTransactionFailed(nullablePurchase, result, null);
        }
    }

    /**
     * PURCHASED consumables and unacknowledged purchases go to verification, already acknowledged
     * ones are reported as restored; pending purchases are only logged and other states ignored.
     */
    private void handleUpdatedPurchase(Purchase purchase, BillingResult result) {
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (hasConsumableProduct(purchase.getProducts())) {
                onTransactionVerify(purchase);
            } else if (!purchase.isAcknowledged()) {
                onTransactionVerify(purchase);
            } else {
                onTransactionRestored(purchase, result);
            }
        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
            Log.w(TAG, "onPurchasesUpdated: purchase=" + purchase);
        }
    }

    /**
     * True when any purchased id is configured as consumable, e.g. purchase ["gems"] with
     * consumables ["gems","coins"] gives true; an empty consumable list always gives false.
     */
    private boolean hasConsumableProduct(List<String> purchaseProductList) {
        for (String productId : consumableProductList) {
            if (purchaseProductList.contains(productId)) {
                return true;
            }
        }
        return false;
    }

    // -------------------- Unity Callbacks --------------------

    private void onInitSuccess() {
        // Sent from onBillingSetupFinished on every successful setup, so a reconnect sends it
        // again.
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnInitSuccess", "");
        Log.i(TAG, "IAP Init Success");
    }

    /**
     * Carries the details object's toString text as produced by the billing library.
     */
    private void onQueryProductDetail(String productDetailsInJson) {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnQueryProductDetail", productDetailsInJson);
        Log.i(TAG, "IAP QUERY PRODUCT DETAIL: " + productDetailsInJson);
    }

    /**
     * Sent when the user cancels; with no purchase the message carries the last requested id as
     * SkuID.
     */
    private void onTransactionCancelled(Purchase purchase, BillingResult result) {
        String callbackStr = getResponseFromPurchase(purchase, result, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionCancelled", callbackStr);
        Log.i(TAG, "IAP CANCELLED: " + callbackStr);
    }

    /**
     * Sent after a successful consume or acknowledge.
     */
    private void onTransactionComplete(Purchase purchase, BillingResult result) {
        String callbackStr = getResponseFromPurchase(purchase, result, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionComplete", callbackStr);
        Log.i(TAG, "IAP COMPLETE: " + callbackStr);
    }

    /**
     * The error text, when given, replaces the debug message in the Error field.
     */
    private void onTransactionFailed(Purchase purchase, BillingResult result, String error) {
        String callbackStr = getResponseFromPurchase(purchase, result, error);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionFailed", callbackStr);
        Log.i(TAG, "IAP FAILED: " + callbackStr);
    }

    /**
     * Sent for products already owned, from the purchase flow or from restore.
     */
    private void onTransactionRestored(Purchase purchase, BillingResult result) {
        String callbackStr = getResponseFromPurchase(purchase, result, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionRestored", callbackStr);
        Log.i(TAG, "IAP RESTORE: " + callbackStr);
    }

    /**
     * Stored before sending so the answer through onVerifyProduct can be matched; no BillingResult
     * is passed, so the message has no ErrorCodeString or Error.
     */
    private void onTransactionVerify(Purchase purchase) {
        lastVerifyPurchase = purchase;
        String callbackStr = getResponseFromPurchase(purchase, null, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionVerify", callbackStr);
        Log.i(TAG, "IAP VERIFY: " + callbackStr);
    }

    /**
     * Sent once per owned subscription id found by _updateSubscriptions.
     */
    private void onUpdateSubscriptionInfo(Purchase purchase) {
        String callbackStr = getResponseFromPurchase(purchase, null, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnUpdateSubscriptionInfo", callbackStr);
        Log.i(TAG, "IAP UPDATE INFO: " + callbackStr);
    }

    /**
     * Sent once at the end of each subscription query, whether or not any subscription was found.
     */
    private void onUpdateSubscriptionInfoEnd() {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnUpdateSubscriptionInfoEnd", "");
        Log.i(TAG, "IAP UPDATE INFO DONE");
    }

    /**
     * Unity's verification answer; it reads instance directly, so it must only be called while the
     * singleton exists.
     */
    public static void onVerifyProduct(String transactionId, boolean isVerifySuccess) {
        instance.onVerifyProductEnd(transactionId, isVerifySuccess);
    }

    /**
     * transactionId is compared with the product ids of lastVerifyPurchase; e.g. products
     * ["premium"], call ("premium", true), non-consumable and unacknowledged, leads to
     * acknowledgePurchase.
     */
    private void onVerifyProductEnd(String transactionId, boolean isVerifySuccess) {
        if (isVerifySuccess && lastVerifyPurchase != null && lastVerifyPurchase.getProducts().contains(transactionId)) {
            if (hasConsumableProduct(lastVerifyPurchase.getProducts())) {
                consumeAsync(lastVerifyPurchase);
            } else {
                if (!lastVerifyPurchase.isAcknowledged()) {
                    acknowledgePurchase(lastVerifyPurchase);
                } else {
                    // A verified non-consumable that is already acknowledged has nothing left to
                    // do and is reported as a failure.
                    Log.e(TAG, "onVerifyProductEnd: Unknown error! lastVerifyPurchase=" + lastVerifyPurchase);
                    onTransactionFailed(lastVerifyPurchase, null, "IAP Unknown error!");
                }
            }
        } else {
            // Covers a failed verification, an id that matches no product of the stored purchase,
            // and no stored purchase; Unity is told only when a purchase is stored.
            Log.e(TAG, "onVerifyProductEnd: IAP Verify failed! lastVerifyPurchase=" + lastVerifyPurchase);
            if (lastVerifyPurchase != null) {
                onTransactionFailed(lastVerifyPurchase, null, "IAP verify failed");
            }
        }
    }

    // ------------------ Consumption ----------------

    public static void consumeOwnerItem(String productId) {
        if (isProductOwned(productId) && getInstance().isInApp(productId)) {
            Purchase purchase = getInstance().ownedItems.get(productId);
            if (purchase != null) {
                getInstance().onlyConsumeAsync(purchase);
            }
        }
    }

    /**
     * Starts one consume per owned id; the removals happen later in the consume callbacks.
     */
    public static void consumeOwnerItems() {
        if (!isReady()) {
            return;
        }

        for (String productId : getInstance().ownedItems.keySet()) {
            consumeOwnerItem(productId);
        }
    }

    /**
     * Consumes by purchase token; success removes every id of the purchase from ownedItems and
     * reports completion, failure reports the callback's returned token as the error text.
     */
    private void consumeAsync(Purchase purchase) {
        if (billingClient == null) {
            return;
        }
        List<String> productIdList = purchase.getProducts();
        String token = purchase.getPurchaseToken();
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(token)
            .build();
        String productIds = Utilities.getInstance().listToString(productIdList);
        Log.i(TAG, "Consume async start: productId=" + productIds);
        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Consumption successful. productId=" + productIds);
                for (String productId : productIdList) {
                    ownedItems.remove(productId);
                }
                onTransactionComplete(purchase, billingResult);
            } else {
                Log.w(TAG, "Error while consuming: productId=" + productIds + ",result=" + billingResult.getDebugMessage());
                onTransactionFailed(purchase, billingResult, outToken);
            }
            Log.i(TAG, "End consumption flow.");
        });
    }

    /**
     * Consumes the same way as consumeAsync but reports nothing to Unity; on failure ownedItems
     * keeps the ids.
     */
    private void onlyConsumeAsync(Purchase purchase) {
        List<String> productIdList = purchase.getProducts();
        String token = purchase.getPurchaseToken();
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(token)
            .build();
        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (String productId : productIdList) {
                    ownedItems.remove(productId);
                    Log.d(TAG, "onlyConsumeAsync: consumeAsync ok! productId=" + productId);
                }
            }
            Log.d(TAG, "onlyConsumeAsync: consumeAsync end");
        });
    }

    /**
     * Acknowledges by purchase token; success stores the purchase again under each of its ids and
     * reports completion.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (billingClient == null) {
            return;
        }
        List<String> listAcknowledgePurchaseProducts = purchase.getProducts();
        String purchaseToken = purchase.getPurchaseToken();
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();
        String productIds = Utilities.getInstance().listToString(listAcknowledgePurchaseProducts);
        Log.i(TAG, "Acknowledge purchase start: productId=" + productIds);
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
            Log.d(TAG, "Acknowledge finished. result=" + result.getDebugMessage());
            // Skips all callbacks when the client was released by onActivityDestroy while the
            // request was in flight.
            if (billingClient == null) {
                return;
            }
            int responseCode = result.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Acknowledge successful. productId=" + productIds);
                for (String productId : listAcknowledgePurchaseProducts) {
                    ownedItems.remove(productId);
                    ownedItems.put(productId, purchase);
                }
                onTransactionComplete(purchase, result);
            } else {
                String debugMessage = result.getDebugMessage();
                Log.w(TAG, "Error while acknowledge: responseCode=" + responseCode + ",productId=" + productIds + ",result=" + debugMessage);
                // An empty debug message is replaced by the numeric code, e.g. code 6 is sent as
                // "6".
                if (debugMessage.isEmpty()) {
                    onTransactionFailed(purchase, result, Integer.toString(responseCode));
                } else {
                    onTransactionFailed(purchase, result, debugMessage);
                }
            }
            Log.i(TAG, "End acknowledge flow.");
        });
    }

    // ------------------Action------------------


    public static void buyProduct(String productId) {
        if (!isReady()) {
            Log.e(TAG, "Buy product failed! Billing client not ready! productId=" + productId);
            getInstance().onTransactionFailed(null, null, "Billing client not ready");
            return;
        }

        if (!NetworkChangeHandler.getInstance().connectedStatus) {
            Log.e(TAG, "Buy product failed! The network is not available! productId=" + productId);
            instance.onTransactionFailed(null, null, "The network is not available!");
            return;
        }

        IapProduct iapProduct = getInstance().productMap.get(productId);
        if (iapProduct == null) {
            Log.e(TAG, "Buy product failed! Can not find the product details! productId=" + productId);
            instance.onTransactionFailed(null, null, "Can not find the product details!");
            return;
        }

        Log.d(TAG, "buyProduct: productId=" + productId);
        if (getInstance().isProductDetailsSupported) {
            // Details not loaded yet: the request fails, and a new details query is started so a
            // later attempt can succeed.
            if (iapProduct.productDetails == null) {
                Log.e(TAG, "Buy product failed! Can not find the product details! productId=" + productId);
                instance.onTransactionFailed(null, null, "Can not find the product details!");
                iapProduct.queryDetailsAsync(getInstance().isProductDetailsSupported);
                return;
            }

            String offerToken = iapProduct.getOfferToken();
            ImmutableList<BillingFlowParams.ProductDetailsParams> listProductDetails;
            // Consumables get the product's offer token set, other in-app products are built
            // without one.
            if (instance.consumableProductList.contains(productId)) {
                listProductDetails = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(iapProduct.productDetails)
                        .setOfferToken(offerToken)
                        .build()
                );
            } else {
                listProductDetails = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(iapProduct.productDetails)
                        .build()
                );
            }
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listProductDetails)
                .build();
            instance.billingClient.launchBillingFlow(instance.unityActivity, billingFlowParams);
        } else {
            // Older store path, which buys with SkuDetails instead of ProductDetails.
            if (iapProduct.skuDetails == null) {
                Log.e(TAG, "Buy product failed! Can not find the sku details! productId=" + productId);
                instance.onTransactionFailed(null, null, "Can not find the sku details!");
                iapProduct.queryDetailsAsync(getInstance().isProductDetailsSupported);
                return;
            }
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(iapProduct.skuDetails)
                .build();
            instance.billingClient.launchBillingFlow(instance.unityActivity, billingFlowParams);
        }
        // Set only after a flow was launched, so onPurchasesUpdated and getResponseFromPurchase
        // can name the product when the store returns no purchase.
        instance.lastBuyProductId = productId;
    }

    /**
     * Returns true and sends OnTransactionRestored only when the id is in ownedItems of a ready
     * client; otherwise returns false, sending a failure only when offline. It uses instance
     * directly, so initBilling must have run.
     */
    public static boolean restore(String productId) {
        Log.d(TAG, "restore: productId=" + productId);
        if (!NetworkChangeHandler.getInstance().connectedStatus) {
            Log.e(TAG, "Buy product failed! The network is not available! productId=" + productId);
            instance.onTransactionFailed(null, null, "The network is not available!");
            return false;
        }

        if (isProductOwned(productId)) {
            Log.d(TAG, "Product already owned: " + productId);
            Purchase purchase = instance.ownedItems.get(productId);
            instance.onTransactionRestored(purchase, null);
            return true;
        }

        return false;
    }

    /**
     * Same checks as buyProduct; the offer token is added only when IapProduct returns a non-empty
     * one.
     */
    public static void subscribe(String productId) {
        if (!isReady()) {
            Log.e(TAG, "Subscribe product failed! Billing client not ready! productId=" + productId);
            getInstance().onTransactionFailed(null, null, "Billing client not ready");
            return;
        }

        if (!NetworkChangeHandler.getInstance().connectedStatus) {
            Log.e(TAG, "Buy product failed! The network is not available! productId=" + productId);
            instance.onTransactionFailed(null, null, "The network is not available!");
            return;
        }

        IapProduct iapProduct = getInstance().productMap.get(productId);
        if (iapProduct == null) {
            Log.e(TAG, "Subscribe product failed! Can not find the product details! productId=" + productId);
            instance.onTransactionFailed(null, null, "Can not find the product details!");
            return;
        }

        Log.d(TAG, "subscribe: productId=" + productId);
        if (getInstance().isProductDetailsSupported) {
            if (iapProduct.productDetails == null) {
                Log.e(TAG, "Subscribe product failed! Can not find the product details! productId=" + productId);
                instance.onTransactionFailed(null, null, "Can not find the product details!");
                iapProduct.queryDetailsAsync(getInstance().isProductDetailsSupported);
                return;
            }

            ImmutableList<BillingFlowParams.ProductDetailsParams> listProductDetails;
            String offerToken = iapProduct.getOfferToken();
            if (offerToken.isEmpty()) {
                listProductDetails = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(iapProduct.productDetails)
                        .build()
                );
            } else {
                listProductDetails = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(iapProduct.productDetails)
                        .setOfferToken(offerToken)
                        .build()
                );
            }

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listProductDetails)
                .build();
            instance.billingClient.launchBillingFlow(instance.unityActivity, billingFlowParams);
        } else {
            if (iapProduct.skuDetails == null) {
                Log.e(TAG, "Subscribe product failed! Can not find the sku details! productId=" + productId);
                instance.onTransactionFailed(null, null, "Can not find the sku details!");
                iapProduct.queryDetailsAsync(getInstance().isProductDetailsSupported);
                return;
            }
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(iapProduct.skuDetails)
                .build();
            instance.billingClient.launchBillingFlow(instance.unityActivity, billingFlowParams);
        }
        instance.lastBuyProductId = productId;
    }

    /**
     * Clears lastBuyProductId so messages do not pick up a stale id, drops every subscription id
     * from ownedItems and re-adds only those the store reports as PURCHASED.
     */
    private void _updateSubscriptions() {
        lastBuyProductId = "";
        for (String subscriptionId : getInstance().subscriptionList) {
            ownedItems.remove(subscriptionId);
        }
        if (isProductDetailsSupported) {
            QueryPurchasesParams inAppParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
            // A purchase covering two configured subscription ids is stored under both and
            // reported twice.
            billingClient.queryPurchasesAsync(inAppParams, (result, purchases) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        List<String> purchaseProductIdList = purchase.getProducts();
                        for (String productId : purchaseProductIdList) {
                            if (subscriptionList.contains(productId)) {
                                boolean isSubsPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                                if (isSubsPurchased) {
                                    ownedItems.put(productId, purchase);
                                    onUpdateSubscriptionInfo(purchase);
                                }
                            }
                        }
                    }
                }
                onUpdateSubscriptionInfoEnd();
            });
        } else {
            // Older API variant that takes the product type string and reads ids through getSkus.
            billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, (result, purchases) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        for (String skuId : purchase.getSkus()) {
                            if (subscriptionList.contains(skuId)) {
                                boolean isSubsPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                                if (isSubsPurchased) {
                                    IapPlugin.getInstance().ownedItems.put(skuId, purchase);
                                    onUpdateSubscriptionInfo(purchase);
                                }
                            }
                        }
                    }
                }
                onUpdateSubscriptionInfoEnd();
            });
        }
    }

    /**
     * Does nothing, not even the end message, when the client is not ready.
     */
    public static void updateSubscriptions() {
        if (!isReady()) {
            return;
        }
        getInstance()._updateSubscriptions();
    }

    /**
     * Removes the id first so ownedItems reflects only this query; the callback receives the token
     * of the first PURCHASED purchase containing the id, or "" when none is found.
     */
    private void checkSubscription(String productId, final StringCallbackListener callback) {
        ownedItems.remove(productId);

        if (getInstance().isProductDetailsSupported) {
            QueryPurchasesParams inAppParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
            // Iterates whatever list comes back; the loop stops at the first match, so the
            // callback runs exactly once per query.
            billingClient.queryPurchasesAsync(inAppParams, (result, purchases) -> {
                for (Purchase purchase : purchases) {
                    List<String> purchaseProductIdList = purchase.getProducts();
                    for (String _productId : purchaseProductIdList) {
                        boolean isSubsPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                        if (_productId.equals(productId) && isSubsPurchased) {
                            ownedItems.remove(productId);
                            ownedItems.put(productId, purchase);
                            callback.onCallback(purchase.getPurchaseToken());
                            return;
                        }
                    }
                }
                callback.onCallback("");
            });
        } else {
            billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, (result, purchases) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        for (String skuId : purchase.getSkus()) {
                            boolean isSubsPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                            if (skuId.equals(productId) && isSubsPurchased) {
                                ownedItems.remove(productId);
                                ownedItems.put(productId, purchase);
                                callback.onCallback(purchase.getPurchaseToken());
                                return;
                            }
                        }
                    }
                }
                callback.onCallback("");
            });
        }
    }

    /**
     * Validates client, network and the new id, then checks asynchronously that the old
     * subscription is owned before launching a flow that replaces it by its purchase token.
     */
    public static void upgradeSubscription(String oldProductId, String newProductId) {
        String log = " oldProductId=" + oldProductId + ",newProductId=" + newProductId;
        if (!isReady()) {
            Log.e(TAG, "Upgrade subscription product failed! Billing client not ready!" + log);
            getInstance().onTransactionFailed(null, null, "Billing client not ready");
            return;
        }

        if (!NetworkChangeHandler.getInstance().connectedStatus) {
            Log.e(TAG, "Buy product failed! The network is not available!" + log);
            instance.onTransactionFailed(null, null, "The network is not available!");
            return;
        }

        IapProduct iapProduct = getInstance().productMap.get(newProductId);
        if (iapProduct == null) {
            Log.e(TAG, "Upgrade subscription product failed! Can not find the new product details!" + log);
            instance.onTransactionFailed(null, null, "Can not find the new product details!");
            return;
        }

        instance.checkSubscription(oldProductId, purchaseToken -> {
            // checkSubscription puts the old id into ownedItems only when it returns a token, so
            // both checks reject a subscription the store does not report as purchased.
            if (purchaseToken.isEmpty() || !instance.ownedItems.containsKey(oldProductId)) {
                Log.e(TAG, "Upgrade subscription product failed! You don't own the product! productId=" + oldProductId);
                instance.onTransactionFailed(null, null, "You don't own the product! productId=" + oldProductId);
                return;
            }

            Log.d(TAG, "upgrade subscription:" + log);
            if (getInstance().isProductDetailsSupported) {
                if (iapProduct.productDetails == null) {
                    Log.e(TAG, "Upgrade subscription product failed! Can not find the new product details!" + log);
                    instance.onTransactionFailed(null, null, "Can not find the new product details!");
                    iapProduct.queryDetailsAsync(getInstance().isProductDetailsSupported);
                    return;
                }

                ImmutableList<BillingFlowParams.ProductDetailsParams> listProductDetails;
                String offerToken = iapProduct.getOfferToken();
                if (offerToken.isEmpty()) {
                    listProductDetails = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(iapProduct.productDetails)
                            .build()
                    );
                } else {
                    listProductDetails = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(iapProduct.productDetails)
                            .setOfferToken(offerToken)
                            .build()
                    );
                }
                // The old purchase token tells the store which subscription this purchase
                // replaces.
                BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(purchaseToken)
                        .build();
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listProductDetails)
                    .setSubscriptionUpdateParams(subscriptionUpdateParams)
                    .build();
                instance.billingClient.launchBillingFlow(instance.unityActivity, billingFlowParams);
            } else {
                if (iapProduct.skuDetails == null) {
                    Log.e(TAG, "Upgrade subscription product failed! Can not find the new sku details!" + log);
                    instance.onTransactionFailed(null, null, "Can not find the new sku details!");
                    iapProduct.queryDetailsAsync(getInstance().isProductDetailsSupported);
                    return;
                }
                BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(purchaseToken)
                        .build();
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(iapProduct.skuDetails)
                    .setSubscriptionUpdateParams(subscriptionUpdateParams)
                    .build();
                instance.billingClient.launchBillingFlow(instance.unityActivity, billingFlowParams);
            }
            // Set inside the callback, after the flow was launched, as in buyProduct.
            instance.lastBuyProductId = newProductId;
        });
    }

    // ------------------ Helper ----------------

    private boolean startConnection() {
        // Returns true only when already connected; otherwise connecting starts and false is
        // returned, so callers must expect their work to happen in onBillingSetupFinished.
        if (isReady()) {
            return true;
        }

        Log.i(TAG, "IAP start connection...");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "IAP service disconnected.");
                // Retry the connection after a delay, a limited number of times.
                final Timer autoReconnectTimer = new Timer();
                // Each disconnect schedules one retry after 20 seconds while attempts remain; e.g.
                // after ten disconnects, the eleventh gets no retry.
                if (autoReconnectCount > 0) {
                    autoReconnectTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // A retry is skipped when another path already reconnected; the timer
                            // is cancelled after its single run so its thread ends.
                            if (!isReady()) {
                                startConnection();
                            }
                            autoReconnectTimer.cancel();
                        }
                    }, 20000L);
                    autoReconnectCount--;
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG, "IAP setup finished.");
                // Setup failures are only logged; no Unity message is sent and no retry is
                // scheduled from here.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Problem connection in-app billing: " + billingResult.getDebugMessage());
                } else {
                    // The BillingClient is ready. You can query purchases here.
                    if (billingClient == null) {
                        return;
                    }

                    // Runs after every successful setup, including after a reconnect, refreshing
                    // details and owned purchases before Unity is told init succeeded.
                    queryProductDetails();
                    queryPurchases();
                    onInitSuccess();

                    NetworkChangeHandler.getInstance().registerNetworkCallback(null);
                }
            }
        });

        return false;
    }

    // ------------------ Getter ----------------

    public static boolean isReady() {
        // All three must hold; after onActivityDestroy getInstance makes a new object with no
        // client, so this returns false.
        return isInit && getInstance().billingClient != null && getInstance().billingClient.isReady();
    }

    public static boolean isPriceReady() {
        if (!isReady()) {
            return false;
        }
        // True only when every registered product has its price; with no products registered it is
        // true as soon as the client is ready.
        for (IapProduct iapProduct : instance.productMap.values()) {
            if (!iapProduct.isPriceReady) {
                return false;
            }
        }
        return true;
    }

    public static boolean isProductOwned(String productId) {
        // A non-ready client reports nothing as owned, even when ownedItems still holds entries.
        return isReady() && instance.ownedItems.containsKey(productId);
    }

    private boolean isInApp(String productId) {
        return this.inAppList.contains(productId);
    }

    private boolean isSubscription(String productId) {
        return this.subscriptionList.contains(productId);
    }

    public static double getLocalizedPrice(String productId) {
        if (!isReady()) {
            return -1;
        }
        IapProduct iapProduct = getInstance().productMap.get(productId);
        if (iapProduct == null) {
            return -1;
        } else {
            // The stored price is divided by one million, e.g. 1990000 gives 1.99; -1 means not
            // ready or unknown id.
            return (double) iapProduct.localizedPrice / 1000000.0;
        }
    }

    public static String getPriceCurrencyCode(String productId) {
        if (!isReady()) {
            // "USD" is returned both when the client is not ready and when the id is unknown.
            return "USD";
        }
        IapProduct iapProduct = getInstance().productMap.get(productId);
        if (iapProduct == null) {
            return "USD";
        } else {
            return iapProduct.priceCurrencyCode;
        }
    }

    public static String getLocalizedPriceText(String productId) {
        // "none" marks a missing price text, both when not ready and when the id is unknown.
        if (!isReady()) {
            return "none";
        }
        IapProduct iapProduct = getInstance().productMap.get(productId);
        if (iapProduct == null) {
            return "none";
        } else {
            return iapProduct.localizedPriceText;
        }
    }

    /**
     * Builds the JSON sent to Unity; which fields appear depends on which of the three arguments
     * are non-null.
     */
    private String getResponseFromPurchase(Purchase purchase, BillingResult result, String error) {
        JSONObject jsonResult = new JSONObject();
        try {
            if (purchase != null) {
                List<String> productList = purchase.getProducts();
                jsonResult.put("OrderID", purchase.getOrderId());
                jsonResult.put("PackageName", purchase.getPackageName());
                jsonResult.put("SkuID", Utilities.getInstance().listToString(productList));
                jsonResult.put("PurchaseTime", purchase.getPurchaseTime());
                jsonResult.put("PurchaseState", purchase.getPurchaseState());
                jsonResult.put("DeveloperPayload", purchase.getDeveloperPayload());
                jsonResult.put("Signature", purchase.getSignature());
                jsonResult.put("PurchaseToken", purchase.getPurchaseToken());
                jsonResult.put("Receipt", purchase.getOriginalJson());

                // The has check makes only the first registered id of the purchase set the price
                // fields.
                for (String productId : productList) {
                    if (productMap.containsKey(productId) && !jsonResult.has("PriceLocalized")) {
                        jsonResult.put("PriceLocalized", getLocalizedPrice(productId));
                        jsonResult.put("PriceCurrencyCode", getPriceCurrencyCode(productId));
                    }
                }
            } else if (!lastBuyProductId.isEmpty()) {
                jsonResult.put("SkuID", lastBuyProductId);
                lastBuyProductId = "";
            }

            if (result != null) {
                int billingCode = result.getResponseCode();
                // OK and ITEM_ALREADY_OWNED carry no Error field; every other code includes the
                // debug message.
                if (billingCode != BillingClient.BillingResponseCode.OK && billingCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    jsonResult.put("Error", result.getDebugMessage());
                }
                if (billingResponseCodeStringMap.containsKey(billingCode)) {
                    jsonResult.put("ErrorCodeString", billingResponseCodeStringMap.get(billingCode));
                } else {
                    jsonResult.put("ErrorCodeString", "Unknown");
                }
            }

            // Written last, so an explicit error replaces the debug message in Error.
            if (error != null) {
                jsonResult.put("Error", error);
            }

        } catch (JSONException e) {
            // On a JSON error the fields added so far are still returned.
            e.printStackTrace();
        }

        return jsonResult.toString();
    }
}
