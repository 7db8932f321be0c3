/*
 * Shows a screen for adding one track to a playlist: it inflates its layout, replaces the action
 * bar title with a custom view that carries a fixed title, and then reads the track passed in the
 * launching intent into a public field. The options menu is the shared main menu.
 */
package com.gartadex.app.djmix.vip.activities.playlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.models.Track;
import com.music.app.dj.nonstop.R;

public class AddToPlaylistActivity extends BaseActivity {

    /**
     * Track from the "PARAM_TRACK" extra; it stays null when the intent carries no such extra.
     */
    public Track track;

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        ActionBar actionBar = getSupportActionBar();
        //Set Custom View for ActionBar
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the view is handed to the action bar as its custom
        // view below.
        View actionBarView = inflater.inflate(R.layout.view_custom_action_bar_logo, null);

        TextView tvTitle = actionBarView.findViewById(R.id.tvActionBar);
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tvTitle.setText("Thêm vào playlist");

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
        setContentView(R.layout.activity_add_to_playlist);
        setupActionBar();

        this.track = getIntent().getParcelableExtra("PARAM_TRACK");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
