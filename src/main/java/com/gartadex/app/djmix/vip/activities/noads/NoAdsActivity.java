/*
 * Sells the ad-free product through billingHelper and billingReady, which are inherited from
 * BaseActivity. onCreate wires the buy button and calls initBilling; the price arrives later
 * through onNoAdsSkuDetails. A tap runs buyNoAds, which stops early when ads are already removed
 * or billing is not ready. Otherwise it saves a fresh payload and starts the purchase flow, and
 * purchaseListener then grants the ad-free state and closes, or shows a failure toast and keeps
 * the screen open.
 */
package com.gartadex.app.djmix.vip.activities.noads;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.utils.iap.IabHelper;
import com.gartadex.app.djmix.vip.utils.iap.IabResult;
import com.gartadex.app.djmix.vip.utils.iap.Purchase;
import com.music.app.dj.nonstop.R;

import java.util.UUID;

/**
 * Sells "no_ads". The buy button shows the store's price once known. A purchase counts only when
 * it carries the payload stored just before its flow started.
 */
public class NoAdsActivity extends BaseActivity {
    private Button buyButton;

    /**
     * Runs on the main thread after launchPurchaseFlow has returned. A cancelled flow brings a
     * failure result with a null purchase. The order of the || test matters: on failure the
     * purchase is never handed to isPurchaseValid.
     */
    private final IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure() || !isPurchaseValid(purchase)) {
                AppUtils.showToast(NoAdsActivity.this, R.string.msg_no_ads_failed);
                return;
            }
            // Only a successful, valid purchase reaches this point. Both failure cases return
            // before finish, so the user can tap buy again.
            grantAdFree();
            AppUtils.showToast(NoAdsActivity.this, R.string.msg_no_ads_success);
            finish();
        }
    };

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        ActionBar actionBar = getSupportActionBar();
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_custom_action_bar_logo, null);
        TextView title = v.findViewById(R.id.tvActionBar);
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        title.setText(R.string.title_activity_no_ads);
        actionBar.setCustomView(v);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_ads);
        setupActionBar();
        buyButton = findViewById(R.id.btnBuy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyNoAds();
            }
        });
        initBilling();
    }

    @Override
    protected void onNoAdsSkuDetails(String price) {
        // Until this arrives, the button keeps its layout text. A tap before then still works if
        // billing is ready.
        buyButton.setText(price);
    }

    private void buyNoAds() {
        // Checked first, so an owner never starts a second purchase of the same product, even
        // while billing is still setting up.
        if (Prefs.getRemoveAdsStatus()) {
            AppUtils.showToast(this, R.string.msg_no_ads_owned);
            return;
        }
        if (!billingReady) {
            AppUtils.showToast(this, R.string.msg_no_ads_failed);
            return;
        }
        // Each attempt gets a new random UUID that overwrites the saved one, so only the most
        // recent flow's purchase can match.
        String payload = UUID.randomUUID().toString();
        Prefs.setRemoveAdsPayload(payload);
        try {
            // The sku string must equal the product id the store lists. The helper throws when
            // another query or purchase is still waiting for its result.
            billingHelper.launchPurchaseFlow("no_ads", payload, purchaseListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // The inventory query started by initBilling has not answered yet; the tap is dropped.
        }
    }
}
