/*
 * Fetches Firebase Remote Config values, caches them in ConfigPrefs, and loads and shows
 * interstitial ads. fetchRemoteConfig sets the bundled defaults, fetches, activates, then copies
 * three remote values into ConfigPrefs, where UsingAppTimer reads the usage threshold.
 * showInterstitialAd loads an ad only once UsingAppTimer has set the enough-time flag, and on load
 * it resets that timer so the next ad needs a new interval. showInterstitialAdImmediately skips
 * the flag and leaves the timer untouched. Both return early when Prefs reports that ads were
 * removed.
 */
package com.gartadex.app.djmix.vip.utils.admob;

import android.os.Bundle;
import android.util.Log;

import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.music.app.dj.nonstop.R;

public final class AdUtils {

    public static void fetchRemoteConfig() {
        try {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            if (config == null) return;

            config.setDefaults(R.xml.remote_config_defaults);

            // The fetch argument is a cache expiry in seconds, 3600 * 24 = 86400, so a fetch made
            // within the last day is served from cache; activateFetched must run before
            // applyRemoteConfig, or the getters return the previously active values.
            config.fetch(3600L * 24L).addOnSuccessListener(o -> { //one day
                config.activateFetched();
                applyRemoteConfig();
            });
        } catch (Exception ex) {
            Log.e("AdUtils", ex.getMessage());
        }
    }

    private static AdRequest buildAdRequest() {
        Bundle extras = new Bundle();
        // Restricts mediated AdMob ads to the "G" content rating through the adapter's network
        // extras.
        extras.putString("max_ad_content_rating", "G");
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    private static void applyRemoteConfig() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        if(config == null) return;

        long usingAppTimeToDisplayInterstitialAd = config.getLong("using_app_time_to_display_interstitial_ad");
        long storeVersionCode = config.getLong("store_version_code");
        String appPackage = config.getString("app_package");

        // Numbers are stored as int because UsingAppTimer reads the threshold with Integer.class,
        // and SharedPreferences throws ClassCastException when a key is read as a type other than
        // the one written; the cast keeps only the low 32 bits of the long.
        ConfigPrefs.getInstance().put(ConfigPrefs.REMOTE_APP_PACKAGE, appPackage);
        ConfigPrefs.getInstance().put(ConfigPrefs.REMOTE_STORE_VERSION_CODE, (int)storeVersionCode);
        ConfigPrefs.getInstance().put(ConfigPrefs.REMOTE_USING_APP_TIME_CAN_DISPLAY_INTERSTITIAL_AD, (int)usingAppTimeToDisplayInterstitialAd);

        Log.i("AdUtils", "Remote config: usingAppTimeToDisplayInterstitialAd: "
                + usingAppTimeToDisplayInterstitialAd + " - storeVersionCode: " + storeVersionCode + " - appPackage: " + appPackage);
    }

    public static void showInterstitialAd() {
        if(Prefs.getRemoveAdsStatus()) return;

        // Reads false when the flag has never been written, so no ad is shown before the first
        // full usage interval.
        boolean enough = ConfigPrefs.getInstance().get(ConfigPrefs.ENOUGH_USING_APP_TIME_TO_DISPLAY_AD, Boolean.class);
        if(enough) {
            InterstitialAd interstitialAd = new InterstitialAd(App.getInstance().getBaseContext());
            interstitialAd.setAdUnitId(App.getInstance().getString(R.string.ad_interstitial_download));

            interstitialAd.loadAd(buildAdRequest());

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Clearing the flag and the counter before show means that calling again right
                    // away loads nothing until the interval has elapsed again.
                    UsingAppTimer.getInstance().resetAndStart();

                    interstitialAd.show();
                }
            });
        }
    }

    public static void showInterstitialAdImmediately() {
        if(Prefs.getRemoveAdsStatus()) return;

        InterstitialAd interstitialAd = new InterstitialAd(App.getInstance().getBaseContext());
        interstitialAd.setAdUnitId(App.getInstance().getString(R.string.ad_interstitial_download));

        interstitialAd.loadAd(buildAdRequest());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }
        });

    }
}
