/*
 * Shows the favourites screen from its layout with the same custom action-bar setup as the other
 * list screens, titled with the favourites string. On creation it calls
 * AdUtils.showInterstitialAd, and it inflates the main menu into the options menu.
 */
package com.gartadex.app.djmix.vip.activities.favorite;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.utils.admob.AdUtils;
import com.music.app.dj.nonstop.R;

public class FavoriteActivity extends BaseActivity {
    @Override
    protected void setupActionBar() {
        // The base setup runs first; the custom view and display flags below then override what it
        // set.
        super.setupActionBar();
        ActionBar actionBar = this.getSupportActionBar();
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_custom_action_bar_logo, null);
        TextView title = v.findViewById(R.id.tvActionBar);
        // Clears every compound drawable on the title so only the text remains.
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        title.setText(R.string.title_activity_favorite);
        actionBar.setCustomView(v);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        // With the custom view shown, the standard title and logo are turned off so that they do
        // not appear beside it.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        // The content view is set before this call, so the action bar is configured on the
        // finished layout.
        setupActionBar();
        AdUtils.showInterstitialAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the main menu, then returns the superclass result, which decides whether the menu
        // is shown.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
