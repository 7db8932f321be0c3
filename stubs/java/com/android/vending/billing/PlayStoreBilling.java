package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play store's billing service, which can't be had here. It answers unpaid: it
 * holds no purchase and takes no payment, so every purchase flow ends unpaid, as if the buyer
 * cancelled. Only a test's own call to recordPurchase puts a purchase here, and later queries
 * return it.
 */
public final class PlayStoreBilling {
    private static final Map<String, String> purchases = new HashMap<>();

    private PlayStoreBilling() {
    }

    /**
     * The owned products, each sku mapped to the developer payload it was bought with.
     */
    public static synchronized Map<String, String> getPurchases() {
        return new HashMap<>(purchases);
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
