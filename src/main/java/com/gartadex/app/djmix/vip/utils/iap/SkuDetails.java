package com.gartadex.app.djmix.vip.utils.iap;

/**
 * A product as the store lists it.
 */
public class SkuDetails {
    String mPrice;

    public String getPrice() {
        return mPrice;
    }
}
