/*
 * Shows the history screen from its layout and sets a custom action-bar title from the history
 * string, with a back arrow as the up indicator. It inflates the main menu and, unlike the other
 * screens, makes no ad call on creation.
 */
package com.gartadex.app.djmix.vip.activities.history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.music.app.dj.nonstop.R;

public class HistoryActivity extends BaseActivity {
    @Override
    protected void setupActionBar() {
        // The superclass setup runs first, and the custom title view below replaces the standard
        // title.
        super.setupActionBar();
        ActionBar actionBar = this.getSupportActionBar();
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_custom_action_bar_logo, null);
        TextView title = v.findViewById(R.id.tvActionBar);
        // Clears every compound drawable on the title, so only the history text shows.
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        title.setText(R.string.title_activity_history);
        actionBar.setCustomView(v);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        // The custom view is enabled and the default title and logo are disabled, so only the
        // inflated view shows.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds menu_main, then returns the superclass answer about whether the menu is shown.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
