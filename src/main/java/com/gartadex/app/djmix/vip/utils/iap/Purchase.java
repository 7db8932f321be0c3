/*
 * Its constructor is package-private, so only IabHelper builds these, from a stored owned entry or
 * a paid purchase flow.
 */
package com.gartadex.app.djmix.vip.utils.iap;

/**
 * An owned product, with the developer payload given when it was bought.
 */
public class Purchase {
    String mDeveloperPayload;

    Purchase(String developerPayload) {
        mDeveloperPayload = developerPayload;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
