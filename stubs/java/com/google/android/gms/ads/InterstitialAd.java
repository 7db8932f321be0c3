// Stand-in for Google Mobile Ads' InterstitialAd (ad service, not rebuilt): loadAd reports
// onAdLoaded on the main thread, after which isLoaded() is true; show() only reports onAdOpened
// and counts the ad in shownCount (for tests).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;
    public static int shownCount;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        handler.post(() -> {
            loaded = true;
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        // Unlike the SDK, no full-screen ad appears; a loaded ad only raises shownCount and
        // reports onAdOpened.
        if (loaded) shownCount++;
        if (loaded && adListener != null) {
            adListener.onAdOpened();
        }
    }
}
