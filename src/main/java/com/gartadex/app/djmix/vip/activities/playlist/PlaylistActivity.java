/*
 * Shows the playlist screen: it inflates its layout and then replaces the default action bar title
 * with a custom view that shows the playlist title string next to an up arrow. The options menu is
 * the shared main menu.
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
import com.music.app.dj.nonstop.R;

public class PlaylistActivity extends BaseActivity {

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        ActionBar actionBar = getSupportActionBar();
        //Set Custom View for ActionBar
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it becomes the action bar's custom view, which appears
        // once setDisplayShowCustomEnabled turns custom views on.
        View actionBarView = inflater.inflate(R.layout.view_custom_action_bar_logo, null);

        TextView tvTitle = actionBarView.findViewById(R.id.tvActionBar);
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // The compound drawables are cleared on the line above, so the shared title layout shows
        // only this text.
        tvTitle.setText(R.string.title_activity_playlist);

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
        setContentView(R.layout.activity_playlist);

        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
