// Part of the stand-in for Google Play billing (see BillingClient): one product of the store's
// catalog. An in-app product has a one-time offer; a subscription has one offer with one pricing
// phase. toString() is the product's JSON.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    private final String productId;
    final String productType;
    final long priceAmountMicros;
    final String priceCurrencyCode;

    ProductDetails(String productId, String productType, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.productType = productType;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Always formatted with US conventions whatever the device locale, so 990000 micros in EUR
     * gives €0.99, while the library's formatted price comes from Google Play already formatted
     * for the user.
     */
    String getFormattedPrice() {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(priceCurrencyCode));
        return format.format(priceAmountMicros / 1000000.0);
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails()) : null;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("type", productType);
            json.put("price", getFormattedPrice());
            json.put("price_amount_micros", priceAmountMicros);
            json.put("price_currency_code", priceCurrencyCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /** The price of the product's one offer, as both kinds of offer state it. */
    abstract class Price {
        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getFormattedPrice() {
            return ProductDetails.this.getFormattedPrice();
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public class OneTimePurchaseOfferDetails extends Price {
    }

    public class SubscriptionOfferDetails {
        public String getOfferToken() {
            return "offer:" + productId;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(new PricingPhase());
        }
    }

    public class PricingPhase extends Price {
    }
}
