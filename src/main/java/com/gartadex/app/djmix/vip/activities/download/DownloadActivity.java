/*
 * Shows the download screen, which hosts a DownloadFragment declared in the layout and uses a
 * custom action-bar title. Broadcasts with action "ACTION_PERCENT" are passed to that fragment's
 * onDownloadProgress. The receiver is built once in onCreate, registered in onResume and
 * unregistered in onPause, so progress reaches the fragment only while the screen is in the
 * foreground. The register and unregister calls must stay paired, because unregistering a receiver
 * that is not registered throws IllegalArgumentException.
 */
package com.gartadex.app.djmix.vip.activities.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.fragments.download.DownloadFragment;
import com.gartadex.app.djmix.vip.utils.admob.AdUtils;
import com.music.app.dj.nonstop.R;

public class DownloadActivity extends BaseActivity {
    /**
     * Created once in onCreate and reused on every resume/pause cycle, so it stays non-null for
     * both lifecycle methods.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Found by id in the inflated layout, so the lookup works only after setContentView has run.
     */
    private DownloadFragment downloadFragment;

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        ActionBar actionBar = this.getSupportActionBar();
        // The inflated view gets no parent here; setCustomView attaches it to the action bar
        // instead.
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_custom_action_bar_logo, null);
        TextView title = v.findViewById(R.id.tvActionBar);
        // Removes every compound drawable that the layout puts on the title, so only the text
        // shows.
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        title.setText(R.string.title_activity_download);
        actionBar.setCustomView(v);
        // Replaces the default up arrow; it appears only because setDisplayHomeAsUpEnabled(true)
        // is set below.
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        // The custom view stands in for the standard title and logo, so both of those are turned
        // off.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // If the layout has no fragment with this id, this stays null and the receiver would fail
        // when a broadcast arrives.
        downloadFragment = (DownloadFragment) getSupportFragmentManager().findFragmentById(R.id.downloadFragment);

        setupActionBar();

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The IntentFilter already limits delivery to this action; the check keeps the
                // fragment from seeing any other intent.
                if ("ACTION_PERCENT".equals(intent.getAction())) {
                    downloadFragment.onDownloadProgress(intent);
                }
            }
        };

        //showing interstitial ad
        AdUtils.showInterstitialAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause. Each pause follows a resume, so the receiver is always
        // registered when this line runs.
        unregisterReceiver(downloadReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(downloadReceiver, new IntentFilter("ACTION_PERCENT"));
    }
}
