/*
 * Shared base for the app's screens, built on BillingActivity. onCreate calls
 * AppUtils.applyLocale, records the stored language and binds the use-time timer. onResume
 * rebuilds the screen when the stored language no longer matches that record. onStart and onStop
 * pair EventBus registration, so only started screens receive PlayerCommand events. Helpers set up
 * a see-through status bar, a toolbar in place of the action bar, back and search navigation, and
 * a white tint on the search menu icon.
 */
package com.gartadex.app.djmix.vip.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.gartadex.app.djmix.vip.activities.search.SearchActivity;
import com.gartadex.app.djmix.vip.activities.setting.BillingActivity;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.utils.admob.UsingAppTimer;
import com.music.app.dj.nonstop.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends BillingActivity {
    protected Toolbar toolbar;
    protected String savedLanguage;

    /**
     * Sets the given bits in the window's flags when on is true and clears them otherwise, then
     * writes the params back so the window applies them.
     */
    protected void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * attach Base Context
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the context with Calligraphy lets its font handling reach views inflated
        // through this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Status bar height less the toolbar's top padding
     */
    public int getStatusBarOffset(Toolbar toolbar) {
        // Returns 0 when the platform has no status_bar_height dimen. Otherwise a 72 px bar with
        // 24 px of toolbar top padding gives 48, and padding larger than the bar gives a negative
        // offset.
        int offset = 0;
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            offset = getResources().getDimensionPixelSize(resId) - toolbar.getPaddingTop();
        }
        return offset;
    }

    /**
     * Make Color status bar is transparent
     */
    protected void setupStatusBar() {
        // Make status bar is transparent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Content is now laid out under the status bar, so callers must push views such as the
            // toolbar down, for example by getStatusBarOffset.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clearing the translucent flag lets the transparent colour set next take effect
            // instead of a translucent scrim.
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * go back
     */
    protected void goBack() {
        finish();
    }

    /**
     * Setup Activity ActionBar
     */
    protected void setupActionBar() {
        // Set a Toolbar to replace the ActionBar.
        toolbar = findViewById(R.id.toolbar);
        // Needs a view with id toolbar in the current layout, so call it only after
        // setContentView.
        setSupportActionBar(toolbar);
    }

    /**
     * Open search screen
     */
    protected void openSearch() {
        startActivity(new Intent(this, SearchActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before subclasses call setContentView, as BaseOnlinePlaylistDetailActivity does
        // after super.onCreate, so the locale call comes before any layout is inflated.
        AppUtils.applyLocale(this);
        savedLanguage = Prefs.getLanguage();
        // Every screen is bound, so use time counts while any of them is in the foreground.
        UsingAppTimer.getInstance().bindToLifecycle(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem mi = menu.findItem(R.id.action_search);
            if (mi != null) {
                Drawable searchIcon = mi.getIcon();
                if (searchIcon != null) {
                    // Wrapping lets DrawableCompat tinting work on older API levels, and the
                    // tinted wrapper is put back on the item.
                    searchIcon = DrawableCompat.wrap(searchIcon);
                    DrawableCompat.setTint(searchIcon, ContextCompat.getColor(this, R.color.white));
                    mi.setIcon(searchIcon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes this screen rather than navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        if (item.getItemId() == R.id.action_search) {
            openSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // if the language is changed then reload this activity
        if (!Prefs.getLanguage().equals(savedLanguage)) {
            // savedLanguage is read in onCreate. Any change rebuilds the screen, by
            // restarting its own intent before Honeycomb.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.recreate();
            } else {
                startActivity(getIntent());
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering only between onStart and onStop means stopped screens get no events, and
        // each start is matched by exactly one unregister.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Player command
     * @param command command object
     */
    @Subscribe
    public void onEvent(PlayerCommand command) {
    }
}
