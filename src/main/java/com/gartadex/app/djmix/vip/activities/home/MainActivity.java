/*
 * Serves as the home screen: a four-tab ViewPager (genres, charts, trending, my music) linked to a
 * TabLayout. It also starts PlayMusicService, runs update checks, asks for storage permission,
 * starts billing and makes a one-time topic subscription. The shared fragments list is filled by
 * TabsAdapter and read by it, and its index is the tab position. restoredOr reuses fragments the
 * FragmentManager restored, so genresFragment and myMusicFragment point at the fragments actually
 * on screen after a recreate. A tab's list reloads when it is first selected; the back key shows a
 * rating dialog until the app is rated.
 */
package com.gartadex.app.djmix.vip.activities.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.activities.BaseMusicActivity;
import com.gartadex.app.djmix.vip.fragments.BaseListFragment;
import com.gartadex.app.djmix.vip.fragments.CategorySheet;
import com.gartadex.app.djmix.vip.fragments2.ChartsFragment;
import com.gartadex.app.djmix.vip.fragments2.PersonalFragment;
import com.gartadex.app.djmix.vip.fragments2.RecentFragment;
import com.gartadex.app.djmix.vip.fragments2.TrendFragment;
import com.gartadex.app.djmix.vip.models.Category;
import com.gartadex.app.djmix.vip.permission.PermissionCallback;
import com.gartadex.app.djmix.vip.permission.PermissionHelper;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.utils.ApiClient;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.utils.admob.AdUtils;
import com.gartadex.app.djmix.vip.utils.admob.ConfigPrefs;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.music.app.dj.nonstop.R;

import java.util.ArrayList;

public class MainActivity extends BaseMusicActivity implements CategorySheet.OnCategorySelectedListener {

    /**
     * Besides paging, this view is the anchor for the permission snackbar.
     */
    private ViewPager viewPager;
    private TabsAdapter pagerAdapter;
    /**
     * Filled only through TabsAdapter.addFragment, in tab order 0 to 3.
     */
    private ArrayList<Fragment> fragments;

    /**
     * Tab 0. It opens the category sheet and receives the chosen category through
     * onCategorySelected.
     */
    private RecentFragment genresFragment;
    /**
     * Tab 3. Every activity result is forwarded to it.
     */
    private PersonalFragment myMusicFragment;

    /**
     * The snackbar is anchored to viewPager, so this must run after viewPager is assigned in
     * onCreate.
     */
    private void requestStoragePermission() {
        // Runs only while the permission is missing. When shouldShowRationale returns true, a snackbar
        // explains the need and the request waits for OK; otherwise the request is made at once.
        if (!PermissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (PermissionHelper.shouldShowRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Snackbar snackbar = Snackbar
                        .make(viewPager, "DJ Music will need to write external storage to download music on your device.", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PermissionHelper.requestPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionCallback);
                    }
                });
                snackbar.show();
            } else {
                PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionCallback);
            }
        }
    }

    /**
     * Used by both request paths. onPermissionResult has no body, so the grant outcome changes
     * nothing in this activity.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionResult() {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded for every request code before the 1509 check, so the fragment also sees
        // results it did not ask for.
        this.myMusicFragment.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1509 && resultCode == Activity.RESULT_OK) {
            AppUtils.showToast(this, R.string.msg_add_track_to_playlist_success);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_main);

        ApiClient.checkForUpdate(this, "android");

        checkForUpdate();

        // The list must exist before the addFragment calls, because the adapter writes into it.
        fragments = new ArrayList<>();

        // A started service keeps running until it is stopped, whether or not anything binds to
        // it.
        startService(new Intent(this, PlayMusicService.class));

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new TabsAdapter(getSupportFragmentManager());

        // After a recreate the pager shows the fragments that the manager restored, so those are
        // the ones kept here.
        genresFragment = (RecentFragment) restoredOr(0, new RecentFragment());
        // Set on every create: a restored fragment is a new instance without the listener, and the
        // listener must refer to this activity.
        genresFragment.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategorySheet sheet = new CategorySheet();
                sheet.setListener(MainActivity.this);
                sheet.show(getSupportFragmentManager(), sheet.getTag());
            }
        });
        // Tabs are added in a fixed order, and the positions must match the restoredOr indices and
        // the setTabIcon calls below.
        pagerAdapter.addFragment(genresFragment, R.string.tab_genres);
        pagerAdapter.addFragment(restoredOr(1, new ChartsFragment()), R.string.lbl_main_tab_chart);
        pagerAdapter.addFragment(restoredOr(2, new TrendFragment()), R.string.lbl_main_tab_trending);
        pagerAdapter.addFragment(myMusicFragment = (PersonalFragment) restoredOr(3, new PersonalFragment()), R.string.tab_my_music);

        viewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every other page alive, so no tab's fragment view is
        // destroyed while paging.
        viewPager.setOffscreenPageLimit(3);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Creates one tab per adapter page, titled by getPageTitle; the custom views and icons are
        // set after this.
        tabLayout.setupWithViewPager(viewPager);

        // getTabAt can return null; setTabIcon skips that case.
        setTabIcon(tabLayout.getTabAt(0), R.layout.custom_tab, R.drawable.bg_tab_recent);
        setTabIcon(tabLayout.getTabAt(1), R.layout.custom_tab, R.drawable.bg_tab_discover);
        setTabIcon(tabLayout.getTabAt(2), R.layout.custom_tab, R.drawable.bg_tab_trending);
        setTabIcon(tabLayout.getTabAt(3), R.layout.custom_tab, R.drawable.bg_tab_my_music);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reloads only a BaseListFragment that is attached, not loaded and not loading.
                // For example, the first visit to charts with dataLoaded and loading both false
                // triggers reload; a later visit after loading does not.
                if (pagerAdapter.getItem(position) != null && pagerAdapter.getItem(position) instanceof BaseListFragment &&
                        !((BaseListFragment) pagerAdapter.getItem(position)).dataLoaded &&
                        !((BaseListFragment) pagerAdapter.getItem(position)).loading &&
                        pagerAdapter.getItem(position).getActivity() != null
                        ) {
                    ((BaseListFragment) pagerAdapter.getItem(position)).reload();
                }
            }
        });

        requestStoragePermission();

        initBilling();

        // show interstitial ad
        AdUtils.showInterstitialAdImmediately();

        // The flag is stored as true before the subscription finishes, so the attempt runs once
        // even if it fails; the outcome goes to pref_sub_new_track.
        if (!ConfigPrefs.getInstance().get("pref_first_sub_new_track", Boolean.class)) {
            ConfigPrefs.getInstance().put("pref_first_sub_new_track", true);
            FirebaseMessaging.getInstance().subscribeToTopic("new_track")
                    .addOnCompleteListener(task -> {
                        ConfigPrefs.getInstance().put("pref_sub_new_track", task.isSuccessful());
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Until the rate status is set, each back release shows the rating dialog and is consumed.
        // After that, exitApp's result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!Prefs.getRateStatus()) {
                showRatingDialog();
                return true;
            } else {
                return exitApp();
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, not only the first.
        App.isReady =true;
    }

    /**
     * The fragment that the manager restored for a tab, under the tag that FragmentPagerAdapter
     * gives it, or the new one when there is none.
     */
    private Fragment restoredOr(int position, Fragment fragment) {
        // For example, tab 2 looks for the tag "android:switcher:" + viewpager id + ":2". The new
        // fragment passed in is always built, and it is dropped when a restored fragment exists.
        Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        return restored != null ? restored : fragment;
    }

    private void setTabIcon(TabLayout.Tab tab, int customViewLayout, int icon) {
        // Skips a missing tab instead of throwing.
        if (tab != null) {
            tab.setCustomView(customViewLayout);
            tab.setIcon(icon);
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for a position that has no fragment under its tag
     * yet. The items are read from the outer fragments list, which must be filled before
     * setAdapter.
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        private ArrayList<String> titles = new ArrayList<>();

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Keeps titles parallel to fragments, one entry each, resolving the string at once.
         */
        void addFragment(Fragment fragment, int titleResId) {
            fragments.add(fragment);
            titles.add(getResources().getString(titleResId));
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // The page count follows the fragments list, whose size always equals titles' because
            // both grow together in addFragment.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public void onCategorySelected(Category category) {
        // The category goes to whichever genres fragment restoredOr picked, which is the one shown
        // in tab 0.
        genresFragment.setCategory(category);
    }
}
