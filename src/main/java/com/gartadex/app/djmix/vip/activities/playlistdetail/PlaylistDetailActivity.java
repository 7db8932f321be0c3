/*
 * Opens the detail screen for one playlist by passing the ids from the launching intent to the
 * PlaylistDetailFragment declared in the layout, with the playlist's name as the action bar title.
 * System back and toolbar up both go through goBack, which sets RESULT_OK before finishing so the
 * calling screen can react.
 */
package com.gartadex.app.djmix.vip.activities.playlistdetail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.fragments.playlistdetail.PlaylistDetailFragment;
import com.music.app.dj.nonstop.R;

public class PlaylistDetailActivity extends BaseActivity {

    private String playlistName;
    /**
     * Local playlist id from "PLAYLIST_ID_KEY", or -1 when the extra is absent; it is handed to
     * the fragment together with the sync id.
     */
    private int playlistId;
    private String playlistSyncId;

    /**
     * Does not call the base goBack; it sets the result and finishes on its own.
     */
    @Override
    protected void goBack() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        ActionBar actionBar = getSupportActionBar();
        //Set Custom View for ActionBar
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionBarView = inflater.inflate(R.layout.view_custom_action_bar_logo, null);

        TextView tvTitle = actionBarView.findViewById(R.id.tvActionBar);
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tvTitle.setText(playlistName);

        actionBar.setCustomView(actionBarView);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);

        // The name must be read before setupActionBar, which uses it as the title; a missing extra
        // leaves the title null.
        playlistName = getIntent().getStringExtra("PLAYLIST_NAME_KEY");
        playlistSyncId = getIntent().getStringExtra("PLAYLIST_SYNC_ID");
        playlistId = getIntent().getIntExtra("PLAYLIST_ID_KEY", -1);

        setupActionBar();
        // The fragment is found by its id after setContentView has inflated it, so loadPlaylist
        // runs during onCreate with the values just read.
        PlaylistDetailFragment detailFragment = (PlaylistDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        detailFragment.loadPlaylist(playlistId, playlistSyncId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
