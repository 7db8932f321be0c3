/*
 * Checks the remove-ads flow. The main screen's button opens the purchase screen. A buy that the
 * store does not complete leaves ads on, and only a purchase recorded with the payload kept in
 * Prefs turns ads off. The status is checked against the store each time a main screen starts, so
 * a stored true is switched back off when the recorded purchase carries another payload.
 */
package com.gartadex.app.djmix.vip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.PlayStoreBilling;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.noads.NoAdsActivity;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.google.android.gms.ads.InterstitialAd;
import com.music.app.dj.nonstop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest extends AccountTestBase {

    @Test
    public void storeAnswersUnpaidAndOnlyARecordedPurchaseTurnsAdsOff() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.removeAds).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        NoAdsActivity noAds = Robolectric.buildActivity(NoAdsActivity.class, open).setup().get();
        idle();
        // The buy button shows the price the billing class reports for the no_ads product.
        assertEquals(PlayStoreBilling.getPrice("no_ads"), ((Button) noAds.findViewById(R.id.btnBuy)).getText().toString());
        noAds.findViewById(R.id.btnBuy).performClick();
        idle();
        // A buy that the store does not complete ends in the failure toast and leaves the status
        // false.
        assertEquals(noAds.getString(R.string.msg_no_ads_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.getRemoveAdsStatus());

        // Recording the purchase with the payload saved in Prefs is what lets the next main-screen
        // start set the status true.
        PlayStoreBilling.recordPurchase("no_ads", Prefs.getRemoveAdsPayload());
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertTrue(Prefs.getRemoveAdsStatus());
        // Clears interstitials counted by the main screens started earlier, so the zero below
        // reflects only the start that follows.
        InterstitialAd.shownCount = 0;
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // With ads removed, all three banners are GONE and take no space, rather than merely
        // hidden.
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.GONE), banners(later.getWindow().getDecorView(), new ArrayList<>()));
        assertEquals(0, InterstitialAd.shownCount);
    }

    @Test
    public void purchaseWithAnotherPayloadIsRefused() {
        Prefs.setRemoveAdsPayload("mine");
        Prefs.setRemoveAdsStatus(true);
        // The payload "other" differs from the stored "mine", so the true status set just above is
        // turned back off once the main screen checks the purchase.
        PlayStoreBilling.recordPurchase("no_ads", "other");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertFalse(Prefs.getRemoveAdsStatus());
    }
}
