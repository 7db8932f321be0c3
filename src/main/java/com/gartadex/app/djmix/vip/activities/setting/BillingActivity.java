/*
 * Sets up in-app billing once initBilling is called, then looks up the single "no_ads" product and
 * records whether it is owned. The setup callback sets billingReady, calls the onBillingReady hook
 * and starts an inventory query. That query's listener reports the product price through
 * onNoAdsSkuDetails, checks any purchase with isPurchaseValid and writes the result to Prefs,
 * either through grantAdFree or directly. Subclasses override the empty hooks. onDestroy disposes
 * the helper and sets billingHelper to null, and both callbacks check for that before touching it.
 */
package com.gartadex.app.djmix.vip.activities.setting;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.utils.iap.IabHelper;
import com.gartadex.app.djmix.vip.utils.iap.IabResult;
import com.gartadex.app.djmix.vip.utils.iap.Inventory;
import com.gartadex.app.djmix.vip.utils.iap.Purchase;

import java.util.ArrayList;
import java.util.List;

public class BillingActivity extends AppCompatActivity {

    /**
     * Null until initBilling runs, and null again after onDestroy has disposed it.
     */
    protected IabHelper billingHelper;
    protected boolean billingReady = false;
    /**
     * Changed only by a successful inventory query, so a failed query leaves the previous value in
     * place.
     */
    protected boolean hasNoAds = false;

    protected void onNoAdsSkuDetails(String price) {
    }

    protected void onBillingReady() {
    }

    protected void showToast(String message) {
        AppUtils.showToast(this, message);
    }

    protected void initBilling() {
        this.billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        this.billingHelper.enableDebugLogging(false);
        this.billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    BillingActivity.this.billingReady = true;
                    // Setup can finish after onDestroy has cleared the helper, so the callback
                    // stops here before the hook and the query can use it.
                    if (BillingActivity.this.billingHelper == null) {
                        return;
                    }
                    BillingActivity.this.onBillingReady();
                    try {
                        BillingActivity.this.queryInventory();
                    } catch (IabHelper.IabAsyncInProgressException e) {
                    }
                    return;
                }
                BillingActivity.this.billingReady = false;
                BillingActivity.this.showToast("Problem setting up in-app billing");
            }
        });
    }

    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (BillingActivity.this.billingHelper == null) {
                return;
            }
            // When the query fails nothing is changed: neither hasNoAds nor the stored ad status.
            if (!result.isFailure()) {
                if (inventory.getSkuDetails("no_ads") != null) {
                    BillingActivity.this.onNoAdsSkuDetails(inventory.getSkuDetails("no_ads").getPrice());
                }
                Purchase purchase = inventory.getPurchase("no_ads");
                // A missing purchase and a purchase that fails the payload check both count as not
                // owned, and both clear the stored status in the else branch.
                BillingActivity.this.hasNoAds = purchase != null && BillingActivity.this.isPurchaseValid(purchase);
                if (BillingActivity.this.hasNoAds) {
                    BillingActivity.this.grantAdFree();
                } else {
                    Prefs.setRemoveAdsStatus(false);
                }
            }
        }
    };

    protected void queryInventory() throws IabHelper.IabAsyncInProgressException {
        List<String> skuList = new ArrayList();
        skuList.add("no_ads");
        this.billingHelper.queryInventoryAsync(true, skuList, null, this.inventoryListener);
    }

    protected void grantAdFree() {
        Prefs.setRemoveAdsStatus(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a helper whose setup completed is disposed and cleared; otherwise the reference is
        // kept.
        if (this.billingHelper != null && this.billingHelper.isSetupDone()) {
            this.billingHelper.dispose();
            this.billingHelper = null;
        }
    }

    /**
     * Accepts the purchase when no payload is stored, or when the stored payload equals the
     * purchase's developer payload. For example, a stored "abc" checked against a purchase payload
     * of "xyz" returns false.
     */
    protected boolean isPurchaseValid(Purchase purchase) {
        if (TextUtils.isEmpty(Prefs.getRemoveAdsPayload()) || Prefs.getRemoveAdsPayload().equals(purchase.getDeveloperPayload())) {
            return true;
        }
        return false;
    }
}
