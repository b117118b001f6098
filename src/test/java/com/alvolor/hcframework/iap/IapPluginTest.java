/*
 * Runs IapPlugin against a BillingClient loaded with two one-time products and two subscriptions.
 * It covers start-up and prices, verified purchases, cancellation, offline failure, already-owned
 * items, verification of the wrong product, subscription listing and upgrade, and restore and
 * consume. A purchase goes like this: payNextFlow lets the next billing flow succeed, buy or
 * subscribe starts it, idle delivers the result and asks Unity to verify, and onVerifyProduct
 * answers. Assertions read the method names and JSON bodies of the messages Unity received.
 */
package com.alvolor.hcframework.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvolor.hcframework.UnityHost;
import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class IapPluginTest extends UnityHost {
    @Before
    public void openStore() {
        // Prices are in micros: 990000 is 0.99 USD and 2990000 is 2.99 USD, as the assertions
        // below expect.
        BillingClient.addProduct("coins", BillingClient.ProductType.INAPP, 990000, "USD");
        BillingClient.addProduct("no_ads", BillingClient.ProductType.INAPP, 2990000, "USD");
        BillingClient.addProduct("vip", BillingClient.ProductType.SUBS, 4990000, "EUR");
        BillingClient.addProduct("vip_plus", BillingClient.ProductType.SUBS, 9990000, "EUR");
        // Consumable ids, non-consumable ids, then a comma-separated list of subscriptions.
        IapPlugin.initBilling("coins", "no_ads", "vip,vip_plus");
        // Connection and price queries finish on the main looper.
        idle();
        // Tells the plugin's network callbacks the device is online; the purchase paths check this
        // state.
        networkAvailable();
    }

    /** The methods Unity received since the start of the test, in order. */
    private static List<String> methods() {
        List<String> methods = new ArrayList<>();
        for (String message : unityMessages()) {
            // Takes the text between the receiver prefix and the first colon, so
            // "HCFrameworkReceiver.OnInitSuccess: " gives "OnInitSuccess"; every message must
            // carry that prefix.
            methods.add(message.substring("HCFrameworkReceiver.".length(), message.indexOf(':')));
        }
        return methods;
    }

    private static JSONObject last(String method) throws Exception {
        String prefix = "HCFrameworkReceiver." + method + ": ";
        String found = null;
        for (String message : unityMessages()) {
            // No break, so the last matching message wins; if none matches, found stays null and
            // the JSON parse fails the test.
            if (message.startsWith(prefix)) {
                found = message.substring(prefix.length());
            }
        }
        return new JSONObject(found);
    }

    /**
     * Lets the next flow succeed, starts it, idles until Unity is asked to verify, answers true,
     * then idles again for completion.
     */
    private static void pay(String productId, boolean subscription) {
        BillingClient.payNextFlow();
        if (subscription) {
            IapPlugin.subscribe(productId);
        } else {
            IapPlugin.buyProduct(productId);
        }
        idle();
        IapPlugin.onVerifyProduct(productId, true);
        idle();
    }

    @Test
    public void startsBillingAndReportsPrices() throws Exception {
        assertTrue(IapPlugin.isReady());
        assertTrue(IapPlugin.isPriceReady());
        // 2990000 micros reads back as 2.99; an unknown id gives -1.
        assertEquals(2.99, IapPlugin.getLocalizedPrice("no_ads"), 0);
        assertEquals("$2.99", IapPlugin.getLocalizedPriceText("no_ads"));
        assertEquals("EUR", IapPlugin.getPriceCurrencyCode("vip"));
        assertEquals("€4.99", IapPlugin.getLocalizedPriceText("vip"));
        assertEquals(-1, IapPlugin.getLocalizedPrice("unknown"), 0);

        IapPlugin.queryProductDetail("vip");
        // The first message is OnInitSuccess, from initBilling in openStore.
        assertEquals("OnInitSuccess", methods().get(0));
        // The detail JSON keeps the raw micros amount.
        assertEquals(4990000, last("OnQueryProductDetail").getLong("price_amount_micros"));
    }

    @Test
    public void buysVerifiesAndCompletesAPurchase() throws Exception {
        pay("coins", false);
        assertEquals("coins", last("OnTransactionVerify").getString("SkuID"));
        JSONObject complete = last("OnTransactionComplete");
        assertEquals("coins", complete.getString("SkuID"));
        // PriceLocalized is the micros price divided by a million: 990000 gives 0.99.
        assertEquals(0.99, complete.getDouble("PriceLocalized"), 0);
        assertEquals("OK", complete.getString("ErrorCodeString"));

        // No payNextFlow this time, so the flow ends as closed by the user.
        IapPlugin.buyProduct("no_ads");
        idle();
        assertEquals("{\"SkuID\":\"no_ads\",\"Error\":\"The user closed the billing flow\",\"ErrorCodeString\":\"USER_CANCELED\"}",
                last("OnTransactionCancelled").toString());

        networkLost();
        // While offline the purchase fails at once, with no idle needed.
        IapPlugin.buyProduct("no_ads");
        assertEquals("The network is not available!", last("OnTransactionFailed").getString("Error"));
    }

    @Test
    public void reportsAPurchaseThatArrivesOfflineAsFailed() throws Exception {
        BillingClient.payNextFlow();
        IapPlugin.buyProduct("no_ads");
        // The flow is paid, but the network drops before its result is handled, so it is reported
        // as failed and never sent for verification.
        networkLost();
        idle();
        JSONObject failed = last("OnTransactionFailed");
        assertEquals("no_ads", failed.getString("SkuID"));
        assertEquals("The network is not available!", failed.getString("Error"));
        assertFalse(methods().contains("OnTransactionVerify"));
    }

    @Test
    public void handlesAnItemAlreadyOwnedByItsKind() throws Exception {
        // A consumable that was never consumed goes back to verification.
        BillingClient.payNextFlow();
        IapPlugin.buyProduct("coins");
        idle();
        // coins was never verified, so it stays unconsumed; buying it again only asks Unity to
        // verify it again.
        IapPlugin.buyProduct("coins");
        idle();
        assertEquals(List.of("OnInitSuccess", "OnTransactionVerify", "OnTransactionVerify"), methods());

        // An owned non-consumable is restored.
        pay("no_ads", false);
        // no_ads is already verified and completed, so a second buy reports it restored with
        // ITEM_ALREADY_OWNED and no Error field.
        IapPlugin.buyProduct("no_ads");
        idle();
        JSONObject restored = last("OnTransactionRestored");
        assertEquals("no_ads", restored.getString("SkuID"));
        assertEquals("ITEM_ALREADY_OWNED", restored.getString("ErrorCodeString"));
        assertFalse(restored.has("Error"));
    }

    @Test
    public void failsTheVerificationOfAnotherProduct() throws Exception {
        BillingClient.payNextFlow();
        IapPlugin.buyProduct("no_ads");
        idle();
        // A verify answer for coins while no_ads is pending fails the transaction, and no
        // completion follows.
        IapPlugin.onVerifyProduct("coins", true);
        idle();
        assertEquals("IAP verify failed", last("OnTransactionFailed").getString("Error"));
        assertFalse(methods().contains("OnTransactionComplete"));
    }

    @Test
    public void subscribesListsAndUpgradesSubscriptions() throws Exception {
        pay("vip", true);
        assertEquals("vip", last("OnTransactionComplete").getString("SkuID"));

        IapPlugin.updateSubscriptions();
        idle();
        assertEquals("vip", last("OnUpdateSubscriptionInfo").getString("SkuID"));
        // Each active subscription sends one info message, and the list ends with
        // OnUpdateSubscriptionInfoEnd.
        assertEquals("OnUpdateSubscriptionInfoEnd", methods().get(methods().size() - 1));

        BillingClient.payNextFlow();
        // The upgrade runs a new flow whose result asks Unity to verify vip_plus.
        IapPlugin.upgradeSubscription("vip", "vip_plus");
        idle();
        assertEquals("vip_plus", last("OnTransactionVerify").getString("SkuID"));

        ShadowLog.clear();
        IapPlugin.updateSubscriptions();
        idle();
        // With the log cleared, the update lists only vip_plus, so the upgrade replaced vip.
        assertEquals(List.of("OnUpdateSubscriptionInfo", "OnUpdateSubscriptionInfoEnd"), methods());
        assertEquals("vip_plus", last("OnUpdateSubscriptionInfo").getString("SkuID"));
    }

    @Test
    public void restoresAndConsumesOwnedItems() throws Exception {
        pay("no_ads", false);
        assertTrue(IapPlugin.isProductOwned("no_ads"));
        // For an owned item, restore returns true and sends OnTransactionRestored.
        assertTrue(IapPlugin.restore("no_ads"));
        assertEquals("no_ads", last("OnTransactionRestored").getString("SkuID"));

        IapPlugin.consumeOwnerItems();
        idle();
        // After consuming, no_ads is no longer owned, so restore returns false.
        assertFalse(IapPlugin.isProductOwned("no_ads"));
        assertFalse(IapPlugin.restore("no_ads"));
    }
}
