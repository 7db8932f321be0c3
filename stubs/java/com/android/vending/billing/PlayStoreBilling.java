package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play store's billing service, which can't be had here. It answers unpaid: it
 * holds no purchase and takes no payment, so every purchase flow ends unpaid, as if the buyer
 * cancelled. Only a test's own call to recordPurchase puts a purchase here, and later queries
 * return it. Its listing holds the app's one product, "no_ads", with the price the store shows.
 */
public final class PlayStoreBilling {
    private static final Map<String, String> purchases = new HashMap<>();
    private static final Map<String, String> prices = new HashMap<>();

    static {
        prices.put("no_ads", "US$1.99");
    }

    private PlayStoreBilling() {
    }

    /**
     * The owned products, each sku mapped to the developer payload it was bought with.
     */
    public static synchronized Map<String, String> getPurchases() {
        return new HashMap<>(purchases);
    }

    /**
     * The listed price of sku, or null when the store doesn't sell it.
     */
    public static String getPrice(String sku) {
        return prices.get(sku);
    }

    /**
     * Returns whether the product was paid for, which never happens here.
     */
    public static boolean buy(String sku, String developerPayload) {
        return false;
    }

    /**
     * For tests: records a purchase of sku made with developerPayload.
     */
    public static synchronized void recordPurchase(String sku, String developerPayload) {
        purchases.put(sku, developerPayload);
    }

    /**
     * For tests: forgets every recorded purchase.
     */
    public static synchronized void clearPurchases() {
        purchases.clear();
    }
}
