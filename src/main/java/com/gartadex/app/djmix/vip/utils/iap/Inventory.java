/*
 * Filled by IabHelper.queryInventoryAsync, which writes the package-private maps directly; callers
 * only read through the two getters.
 */
package com.gartadex.app.djmix.vip.utils.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found, by sku: the store's product details and the user's purchases.
 * A sku missing from either gives null.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
