// Part of the stand-in for Google Play billing (see BillingClient): one purchase the store holds,
// known by its token. The stand-in signs nothing, so the signature is empty.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    final ProductDetails product;
    private final String orderId;
    private final String packageName;
    private final String purchaseToken;
    private final long purchaseTime;
    boolean acknowledged;

    Purchase(ProductDetails product, String packageName, int number) {
        this.product = product;
        this.packageName = packageName;
        this.orderId = "GPA.stand-in-" + number;
        this.purchaseToken = "token-" + number + "-" + product.getProductId();
        this.purchaseTime = System.currentTimeMillis();
    }

    public List<String> getProducts() {
        return Collections.singletonList(product.getProductId());
    }

    public List<String> getSkus() {
        return getProducts();
    }

    /**
     * Always PURCHASED in this stub, so a caller's PENDING branch never runs here, while the
     * library reports PENDING for a purchase still awaiting payment.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return "";
    }

    public String getSignature() {
        return "";
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", product.getProductId());
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", getPurchaseState());
            json.put("purchaseToken", purchaseToken);
            json.put("acknowledged", acknowledged);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
