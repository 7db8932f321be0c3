/*
 * Shows one online playlist. The PlaylistOnline passed as EXTRA_PLAYLIST_INFO fills a collapsing
 * header, and buildQueryUrl picks the endpoint from its type. LoadPlaylistTask then fetches the
 * JSON with OkHttp off the main thread and fills the tracks list that RankAdapter displays. Each
 * finished load also sets up the banner ad, which retries every 90 seconds after a failure.
 * Connectivity is checked before each load. An offline, empty or failed result shows the error
 * layout or a snackbar, and the offline view and the snackbar both retry through loadPlaylist. The
 * floating button posts a play command carrying the whole track list.
 */
package com.gartadex.app.djmix.vip.activities;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.adapters.RankAdapter;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.ApiClient;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.utils.admob.AdUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.music.app.dj.nonstop.R;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseOnlinePlaylistDetailActivity extends BaseActivity {

    protected TextView playlistTypeText, playlistNameText;
    protected RecyclerView recyclerView;
    protected ImageView logoImage, coverImage;
    protected View loadingView;

    /**
     * The same list object is handed to RankAdapter and to play commands. The load task changes it
     * in place, so the adapter only needs notifyDataSetChanged.
     */
    protected ArrayList<Track> tracks;
    protected RankAdapter adapter;
    /**
     * Read from the intent extra and may stay null, in which case loadPlaylist stops after the
     * connection check.
     */
    protected PlaylistOnline playlist;

    private AdView adView;
    /**
     * Main-thread handler created first in onCreate. It carries the delayed ad retry.
     */
    protected Handler handler;
    protected Runnable reloadRunnable;
    protected CollapsingToolbarLayout collapsingToolbar;
    protected FloatingActionButton fab;

    private void loadAd() {
        // With ads removed no request is made. That also ends the retry chain, because only a
        // failed load schedules another attempt.
        if (Prefs.getRemoveAdsStatus()) {
            return;
        }

        adView.loadAd(new AdRequest.Builder().build());
    }

    private void setupAds() {
        adView = findViewById(R.id.adView);
        // A retry still pending from an earlier setup is dropped, so only one retry chain runs.
        handler.removeCallbacks(reloadRunnable);
        reloadRunnable = new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        };
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
                // 90000 ms is 90 s. Each failure schedules the next try, so retries repeat until a
                // load succeeds or ads are removed.
                handler.postDelayed(reloadRunnable, 90000);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Ads may be removed while a request is in flight, so a late success stays hidden.
                if (adView != null && !Prefs.getRemoveAdsStatus()) {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });
        loadAd();
    }

    /**
     * Returns whether a network is available and sets the views to match. Callers skip loading
     * when it returns false.
     */
    protected boolean updateConnectionView() {
        boolean connected = AppUtils.isNetworkAvailable(this);
        if (connected) {
            findViewById(R.id.layoutError).setVisibility(View.GONE);
            // When connected, the spinner and list are shown ahead of the load that follows.
            loadingView.setVisibility(View.VISIBLE);
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
            loadingView.setVisibility(View.GONE);
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.imgError)).setImageResource(R.mipmap.ic_common_disconnect);
            ((TextView) findViewById(R.id.tvError)).setText(R.string.msg_error_no_connection);
            // Tapping the error icon retries. loadPlaylist checks connectivity again, so a tap
            // while still offline just redraws this state.
            findViewById(R.id.imgError).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadPlaylist();
                }
            });
        }
        return connected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything can post to it, since setupAds and onDestroy use it.
        handler = new Handler();

        // Called before setContentView so the layout is drawn under the transparent status bar.
        setupStatusBar();

        setContentView(R.layout.rank_detail_activity);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.mipmap.ic_common_back);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) toolbar.getLayoutParams();
            // Because content is drawn under the status bar, the toolbar is pushed down by the bar
            // height less its own top padding so the bar doesn't cover it.
            params.setMargins(0, getStatusBarOffset(toolbar), 0, 0);
            toolbar.setLayoutParams(params);
        }

        collapsingToolbar = findViewById(R.id.toolbar_layout);
        // A transparent expanded title leaves the header text views as the only labels until the
        // bar collapses and the title shows.
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this,
                android.R.color.transparent));
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        params.setMargins(0, 0, 0, 0);

        collapsingToolbar.setLayoutParams(params);

        playlistTypeText = findViewById(R.id.tvPlaylistType);
        playlistNameText = findViewById(R.id.tvPlaylistName);
        logoImage = findViewById(R.id.imgLogo);
        coverImage = findViewById(R.id.imgCover);

        // Extras may be absent, which leaves playlist null and skips the header setup below.
        if (getIntent().getExtras() != null) {
            playlist = getIntent().getExtras().getParcelable("EXTRA_PLAYLIST_INFO");
        }

        if (playlist != null) {
            playlistTypeText.setText(playlist.title);
            playlistNameText.setText(playlist.label);
            collapsingToolbar.setTitle(playlist.title);

            // Type 14 has its own cover in playlist.thumb. Other types get their cover from the
            // first loaded track in LoadPlaylistTask.
            if (playlist.type == 14) {
                playlistNameText.setBackgroundResource(0);
                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.mipmap.mix_cover_default_empty)
                        .error(R.mipmap.mix_cover_default_empty);
                Glide.with(this)
                        .load(playlist.thumb)
                        .apply(options)
                        .into(coverImage);
            }
        }

        loadingView = findViewById(R.id.prgLoading);
        recyclerView = findViewById(R.id.recyclerview);

        tracks = new ArrayList<>();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new RankAdapter(tracks);
        recyclerView.setAdapter(adapter);
        // Hidden until updateConnectionView finds a network.
        recyclerView.setVisibility(View.GONE);

        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean collapsed = false;
            int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is read on the first callback and reused after that.
                if (totalScrollRange == -1) {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }
                // Fully collapsed when the offset equals minus the range, for example a range of
                // 300 with an offset of -300. The header labels and logo then hide.
                if (totalScrollRange + verticalOffset == 0) {
                    playlistTypeText.setVisibility(View.INVISIBLE);
                    playlistNameText.setVisibility(View.INVISIBLE);
                    logoImage.setVisibility(View.INVISIBLE);
                    collapsed = true;
                } else if (collapsed) {
                    // Leaving the collapsed state brings back the name and logo at once. The type
                    // label returns only at offset 0, fully expanded, so at -150 it stays hidden.
                    playlistNameText.setVisibility(View.VISIBLE);
                    logoImage.setVisibility(View.VISIBLE);
                    collapsed = false;
                }

                if (verticalOffset == 0) {
                    playlistTypeText.setVisibility(View.VISIBLE);
                }

            }
        });

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is nothing to play before a load finishes or after an empty result.
                if (tracks.size() <= 0) {
                    return;
                }

                PlayerCommand command = new PlayerCommand(tracks.get(0), PlayerCommand.CommandType.CHOOSE_START_PLAY);
                // Passes the live list, not a copy, so the player gets the same instance the
                // adapter shows.
                command.playlist = tracks;
                EventBus.getDefault().post(command);
            }
        });

        // Loading starts right away, and ads are set up only when it finishes.
        loadPlaylist();
        AdUtils.showInterstitialAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The playlist menu appears only for playlists that are not type 14 and whose id is
        // neither 0 nor 1. Short-circuiting means the id is parsed only when the type isn't 14,
        // and there it must be integer text.
        if (playlist != null && playlist.type != 14 && Integer.parseInt(playlist.id) != 0 && Integer.parseInt(playlist.id) != 1) {
            getMenuInflater().inflate(R.menu.menu_playlist_view, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending ad retry so it cannot fire after the screen is destroyed.
        handler.removeCallbacks(reloadRunnable);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        // Hides the banner when ads were removed while this screen was away, for example after a
        // purchase.
        if (Prefs.getRemoveAdsStatus()) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses the error layout with an empty-data icon and message. The list itself is not changed.
     */
    protected void showEmptyState() {
        findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.imgError)).setImageResource(R.mipmap.ic_common_empty_data);
        ((TextView) findViewById(R.id.tvError)).setText(R.string.msg_empty_result);
    }

    protected void showLoadError() {
        // Show error
        if (getWindow().getDecorView() != null) {
            // Anchored to the content view. Its retry action runs loadPlaylist, which checks
            // connectivity first.
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                    R.string.msg_get_track_information_error, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.lbl_btn_try_again, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadPlaylist();
                }
            });
            snackbar.show();
        }
    }

    protected String buildQueryUrl() {
        // Reads playlist.type, so playlist must be non-null, as loadPlaylist ensures. Type 0 is
        // the only ranking sorted by downloadTime. Types 1 to 13 sort by playTime: type 1 shares
        // rank index 0 with type 0, and types 2 to 13 use type minus one, so type 5 gives index 4.
        switch (playlist.type) {
            case 0: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 0, "-downloadTime");
            }
            case 1: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 0, "-playTime");
            }
            case 2: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 1, "-playTime");
            }
            case 3: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 2, "-playTime");
            }
            case 4: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 3, "-playTime");
            }
            case 5: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 4, "-playTime");
            }
            case 6: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 5, "-playTime");
            }
            case 7: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 6, "-playTime");
            }
            case 8: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 7, "-playTime");
            }
            case 9: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 8, "-playTime");
            }
            case 10: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 9, "-playTime");
            }
            case 11: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 10, "-playTime");
            }
            case 12: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 11, "-playTime");
            }
            case 13: {
                return ApiClient.getRankDetailUrl(getBaseContext(), 12, "-playTime");
            }
            // Type 14 is loaded by its own id through the track detail URL.
            case 14: {
                return ApiClient.getTrackDetailUrl(getBaseContext(), playlist.id);
            }
            default:
                // Any other type gives an empty URL, which the task turns into a load error.
                return "";
        }
    }

    protected void loadPlaylist() {
        // The connection check comes first, so the offline view shows even when no playlist was
        // passed.
        if (!updateConnectionView()) {
            return;
        }

        if (playlist == null) {
            return;
        }

        String queryUrl = buildQueryUrl();
        // Each call starts a new task without cancelling earlier ones, and every task fills the
        // same list when it ends.
        new LoadPlaylistTask(this).execute(queryUrl);
    }

    /**
     * Static and holding the activity only weakly, so a running request does not keep a closed
     * screen in memory.
     */
    private static class LoadPlaylistTask extends AsyncTask<String, Void, String> {
        private WeakReference<BaseOnlinePlaylistDetailActivity> activityRef;

        LoadPlaylistTask(BaseOnlinePlaylistDetailActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... queryUrls) {
            String queryUrl = queryUrls[0];

            // Creates a new client per request. The call blocks this background thread until a
            // response or an exception.
            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder();

            // An exception (an empty URL among them), a null response or a missing body all leave
            // "", which onPostExecute reports as a load error.
            String response = "";
            try {
                builder.url(queryUrl);
                Request request = builder.build();
                Response okResponse = client.newCall(request).execute();
                // Non-success HTTP codes still return their body here. If that body isn't the
                // expected JSON, parsing fails later and the load error shows.
                if (okResponse != null && okResponse.body() != null) {
                    response = okResponse.body().string();
                }
            } catch (Exception exp) {
                Log.e("OnlinePlaylist", "Respose error", exp);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            BaseOnlinePlaylistDetailActivity activity = activityRef.get();
            // Skips all UI work if the screen has been collected or is finishing.
            if (activity == null || activity.isFinishing()) return;

            // Ads are set up after every load, failed or not, and setupAds drops any retry left by
            // a previous call.
            activity.setupAds();

            activity.loadingView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject jsonResult = new JSONObject(response);

                    JSONArray array;
                    // Type 14 nests the list under result.song_ids, while other types have it
                    // directly under result.
                    if (activity.playlist.type == 14) {
                        array = jsonResult.getJSONObject("result").getJSONArray("song_ids");
                    } else {
                        array = jsonResult.getJSONArray("result");
                    }

                    if (array.length() > 0) {
                        activity.recyclerView.setVisibility(View.VISIBLE);
                        // A reload after a failed or partial load replaces what that one left.
                        activity.tracks.clear();
                        for (int i = 0; i < array.length(); i += 1) {
                            JSONObject item = array.getJSONObject(i);
                            Track track = new Track(item);
                            // The first track supplies the cover for ranking types, using bigThumb
                            // when present and thumb otherwise.
                            if (i == 0) {
                                if (activity.playlist.type != 14) {
                                    RequestOptions options = new RequestOptions()
                                            .centerCrop()
                                            .placeholder(R.mipmap.mix_cover_default_empty)
                                            .error(R.mipmap.mix_cover_default_empty);
                                    // Loaded with the application context, so the Glide request is
                                    // not tied to this activity's lifecycle.
                                    Glide.with(App.getInstance())
                                            .load(TextUtils.isEmpty(track.bigThumb) ? track.thumb : track.bigThumb)
                                            .apply(options)
                                            .into(activity.coverImage);
                                }
                            }
                            activity.tracks.add(track);
                        }
                        if (activity.recyclerView.getAdapter() != null) {
                            activity.recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    } else {
                        // Show empty
                        activity.showEmptyState();
                    }
                } catch (JSONException e) {
                    // A malformed payload or missing key gives the same snackbar as a network
                    // failure. Tracks parsed before the failing item remain until the next load.
                    activity.showLoadError();
                }
            } else {
                activity.showLoadError();
            }
        }
    }
}
