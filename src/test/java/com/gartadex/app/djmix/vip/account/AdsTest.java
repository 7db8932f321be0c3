/*
 * Checks when ads appear. Banners on the main and rank screens become visible once they load. An
 * interstitial shows whenever a main screen starts, and again after a counted span of foreground
 * use. Each test drives activity lifecycles by hand and moves the main looper clock with idleFor,
 * then reads the static InterstitialAd.shownCount. The asserted number therefore counts every main
 * screen started earlier in the same test. The background and two-main-screen cases show that only
 * time in the foreground counts toward the threshold.
 */
package com.gartadex.app.djmix.vip.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.gartadex.app.djmix.vip.activities.favorite.FavoriteActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.google.android.gms.ads.InterstitialAd;
import com.music.app.dj.nonstop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AccountTestBase {

    @Test
    public void bannersShowOnceLoadedAndMainScreenOpensAnInterstitial() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // banners gathers the visibility of each banner under the decor view into the given list,
        // so three VISIBLE entries mean the main screen holds three banners and all of them
        // loaded.
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE), banners(main.getWindow().getDecorView(), new ArrayList<>()));
        // The count is already 1 with no clock advance, so starting the main screen shows one
        // interstitial by itself.
        assertEquals(1, InterstitialAd.shownCount);
        // The rank detail screen takes its playlist from the EXTRA_PLAYLIST_INFO extra and needs
        // one to build its layout.
        Intent rank = new Intent().putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 1, "Play", "Charts", ""));
        RankDetailActivity detail = Robolectric.buildActivity(RankDetailActivity.class, rank).setup().get();
        View banner = detail.findViewById(R.id.adView);
        // Loading finishes later than setup, so the visibility is polled rather than asserted at
        // once.
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
    }

    @Test
    public void usageTimedInterstitialWaitsForTheCountedTime() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // 119 seconds is one short of the 120 needed, so the favourites start below adds nothing
        // and the count stays at the 1 from the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        Robolectric.buildActivity(FavoriteActivity.class).setup();
        idle();
        assertEquals(1, InterstitialAd.shownCount);
        // One more second makes 120, which reaches the threshold, so the next screen start shows
        // the second interstitial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Robolectric.buildActivity(FavoriteActivity.class).setup();
        idle();
        assertEquals(2, InterstitialAd.shownCount);
    }

    @Test
    public void timeInTheBackgroundIsNotCountedAndCountingGoesOnOnReturn() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen is stopped before the clock moves, so these 120 seconds pass in the
        // background, and the count of 1 below proves they were not counted.
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        main.restart().resume();
        Robolectric.buildActivity(FavoriteActivity.class).setup();
        idle();
        assertEquals(1, InterstitialAd.shownCount);
        // After the return, 120 foreground seconds reach the threshold again, giving the second
        // interstitial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        Robolectric.buildActivity(FavoriteActivity.class).setup();
        idle();
        assertEquals(2, InterstitialAd.shownCount);
    }

    @Test
    public void backFromASecondMainScreenTheFirstKeepsCounting() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.pause();
        // Each main screen start shows its own interstitial, so the two starts here account for 2
        // of the final 3.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        first.stop();
        second.pause();
        first.restart().resume();
        // The second screen is destroyed after the first has resumed, and counting still goes on,
        // so the 120 seconds below give the third interstitial.
        second.stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        Robolectric.buildActivity(FavoriteActivity.class).setup();
        idle();
        assertEquals(3, InterstitialAd.shownCount);
    }
}
