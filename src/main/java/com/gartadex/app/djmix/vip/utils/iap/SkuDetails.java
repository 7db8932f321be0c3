/*
 * Holds the price string the store returned for a sku, unchanged.
 */
package com.gartadex.app.djmix.vip.utils.iap;

/**
 * A product as the store lists it.
 */
public class SkuDetails {
    String mPrice;

    SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
