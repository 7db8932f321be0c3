/*
 * Shows the splash layout and calls AdUtils.fetchRemoteConfig. After a 4000 ms delay it opens
 * MainActivity and finishes.
 */
package com.gartadex.app.djmix.vip.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.utils.admob.AdUtils;
import com.music.app.dj.nonstop.R;

public class SplashActivity extends Activity {
    private Handler handler;
    private Runnable launchRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        AdUtils.fetchRemoteConfig();

        handler = new Handler();
        // The lambda captures this activity, and the handler holds it until it runs or is removed.
        launchRunnable = () -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        };
        handler.postDelayed(launchRunnable, 4000);
    }

    @Override
    protected void onDestroy() {
        if (handler != null && launchRunnable != null) {
            // Cancels the pending launch, so leaving the splash early does not open MainActivity
            // afterwards.
            handler.removeCallbacks(launchRunnable);
        }
        super.onDestroy();
    }
}
