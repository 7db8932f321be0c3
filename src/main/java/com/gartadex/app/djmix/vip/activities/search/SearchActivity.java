/*
 * Hosts the search screen, whose layout holds a SearchFragment. The fragment is looked up once in
 * onCreate and kept, so the search menu item can start a search through it. Creating the activity
 * also sets up a custom titled action bar and asks AdUtils to show an interstitial ad.
 */
package com.gartadex.app.djmix.vip.activities.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.fragments.search.SearchFragment;
import com.gartadex.app.djmix.vip.utils.admob.AdUtils;
import com.music.app.dj.nonstop.R;

public class SearchActivity extends BaseActivity {

    /**
     * Looked up from the layout by its id, so it is set only after setContentView and is null
     * before that.
     */
    private SearchFragment searchFragment;

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        ActionBar actionBar = getSupportActionBar();
        //Set Custom View for ActionBar
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionBarView = inflater.inflate(R.layout.view_custom_action_bar_logo, null);

        TextView tvTitle = actionBarView.findViewById(R.id.tvActionBar);
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tvTitle.setText(R.string.title_activity_search);

        actionBar.setCustomView(actionBarView);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.searchFragment);

        setupActionBar();
        // Runs on each onCreate, so recreating the activity, for example after a configuration
        // change, requests the ad again.
        AdUtils.showInterstitialAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search-now item is handled and consumed here; any other item, including the up
        // arrow, goes to the base class.
        if (item.getItemId() == R.id.action_search_now) {
            searchFragment.performSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
