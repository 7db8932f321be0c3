/*
 * Shows the charts screen: a scrolling panel with a featured song, the play and download rankings
 * and a months section, all filled from one JSON response, plus an optional banner ad.
 * onCreateView inflates the layout and initViews finds and wires the views. The result handler in
 * reload writes straight to those views, so reload relies on the view having been created. A
 * pull-to-refresh gesture calls reload, which hides the content, fetches the ranks URL on a
 * background thread and binds each JSON section on the main thread. progressBar,
 * swipeRefreshLayout, loading, dataLoaded and delayedTask are inherited from BaseListFragment, and
 * the AdView follows the fragment's pause, resume and destroy.
 */
package com.gartadex.app.djmix.vip.fragments2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.fragments.BaseListFragment;
import com.gartadex.app.djmix.vip.utils.ApiClient;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.gartadex.app.djmix.vip.views.RankMonthsContainer;
import com.gartadex.app.djmix.vip.views.RankPlayDownloadItem;
import com.gartadex.app.djmix.vip.views.RankSongItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.music.app.dj.nonstop.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartsFragment extends BaseListFragment {
    private NestedScrollView scrollView;
    private AdView adView;
    /**
     * Two instances of the same item view; the download one is shown and filled only while
     * Prefs.getApplicationStatus() is true.
     */
    private RankPlayDownloadItem downloadItem;
    private RankPlayDownloadItem playItem;
    private RankMonthsContainer monthsContainer;
    private RankSongItem songView;

    /**
     * Requests a banner unless the remove-ads preference is set; adView must already be assigned,
     * which in this class happens only in initAds, before any path that calls this.
     */
    private void loadAd() {
        if (Prefs.getRemoveAdsStatus()) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * The loading state is shown first, before any check, so the early returns below leave the
     * spinner visible and refresh disabled.
     */
    @Override
    public void reload() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (scrollView != null) {
            scrollView.setVisibility(View.GONE);
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
        }

        if (getContext() == null || getActivity() == null) {
            return;
        }

        if (!checkConnectivity()) {
            return;
        }
        // Captured once so the same non-null activity is passed to ApiClient.getRanksUrl when the
        // task is executed.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Set only after every early return, and cleared again in onPostExecute.
        loading = true;
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                // The ranks URL passed to execute is the only argument.
                String url = strings[0];
                OkHttpClient client = new OkHttpClient();
                Request request =
                        new Request.Builder()
                                .url(url)
                                .build();
                // An IOException leaves this empty, which onPostExecute treats as a failure and
                // answers with the error snackbar.
                String resultStr = "";
                try {
                    Response response = client.newCall(request).execute();
                    resultStr = response.body().string();
                } catch (IOException e) {

                }

                return resultStr;
            }

            @Override
            protected void onPostExecute(String s) {
                // Runs on the main thread; the content and refresh control are restored first, so
                // each failure branch below only has to hide the scroll view again.
                scrollView.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
                loading = false;
                if (!TextUtils.isEmpty(s)) {
                    try {
                        // The expected shape is an object whose result object holds song and
                        // months objects and play and download arrays; a missing result key or a
                        // section of the wrong type throws JSONException and lands in the error
                        // branch, while a missing section key leads to the empty state instead.
                        JSONObject jsonObject = new JSONObject(s);
                        jsonObject = jsonObject.getJSONObject("result");
                        if (!jsonObject.has("download")
                                || !jsonObject.has("play")
                                || !jsonObject.has("months")
                                || !jsonObject.has("song")) {
                            scrollView.setVisibility(View.GONE);
                            showEmptyState();
                        } else {
                            JSONObject jsonItemSong = jsonObject.getJSONObject("song");
                            songView.bindData(jsonItemSong);
                            JSONArray jsonArrayPlay = jsonObject.getJSONArray("play");
                            playItem.setData(jsonArrayPlay);

                            // All four keys are required above, but the download array is bound
                            // only when the application-status preference is set and is otherwise
                            // ignored.
                            if (Prefs.getApplicationStatus()) {
                                JSONArray jsonArrayDownload = jsonObject.getJSONArray("download");
                                downloadItem.setData(jsonArrayDownload);
                            }

                            monthsContainer.bindData(jsonObject.getJSONObject("months"));
                            // Set only on full success; the empty and error paths leave it
                            // unchanged.
                            dataLoaded = true;
                        }
                    } catch (JSONException e) {
                        scrollView.setVisibility(View.GONE);
                        showErrorSnackbar();
                    }
                } else {
                    scrollView.setVisibility(View.GONE);
                    showErrorSnackbar();
                }
                // Reached on every path, so the spinner hides whatever the outcome.
                progressBar.setVisibility(View.GONE);
            }
        }.execute(ApiClient.getRanksUrl(activity));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_charts, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * adView stays null when ads were already removed at view creation, hence the check before
     * destroying it.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Resumes the banner, then hides it if the remove-ads preference is now set, so a banner
     * loaded earlier stops showing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        if (Prefs.getRemoveAdsStatus()) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up every view that reload and its result handler use, so it must run before the first
     * reload.
     */
    private void initViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.red));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        scrollView = view.findViewById(R.id.scrView);
        progressBar = view.findViewById(R.id.prgLoading);
        playItem = view.findViewById(R.id.rankPlay);
        downloadItem = view.findViewById(R.id.rankDownload);

        // Visibility is decided once here from the same flag that decides in onPostExecute whether
        // the download data is bound.
        if (Prefs.getApplicationStatus()) {
            downloadItem.setVisibility(View.VISIBLE);
        } else {
            downloadItem.setVisibility(View.GONE);
        }

        playItem.setTitleText(R.string.common_chart_play);
        downloadItem.setTitleText(R.string.common_chart_download);

        // Both ranking items open RankDetailActivity with a PlaylistOnline under
        // EXTRA_PLAYLIST_INFO; the two differ only in the second constructor argument (1 here, 0
        // for downloads) and the title string.
        playItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline playlistOnline = new PlaylistOnline("0", 1, getResources().getString(R.string.common_chart_play), getResources().getString(R.string.lbl_main_tab_chart), "");
                intent.putExtra("EXTRA_PLAYLIST_INFO", playlistOnline);
                startActivity(intent);
            }
        });
        downloadItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline playlistOnline = new PlaylistOnline("0", 0, getResources().getString(R.string.common_chart_download), getResources().getString(R.string.lbl_main_tab_chart), "");
                intent.putExtra("EXTRA_PLAYLIST_INFO", playlistOnline);
                startActivity(intent);
            }
        });

        monthsContainer = view.findViewById(R.id.rankMonthContainer);
        songView = view.findViewById(R.id.rankSong);

        // With ads removed at this point adView is never assigned, so the lifecycle methods skip
        // it.
        if (!Prefs.getRemoveAdsStatus()) {
            initAds(view);
        }
    }

    /**
     * Assigns adView, stores loadAd as the inherited delayedTask, ties banner visibility to load
     * results and issues the first request straight away.
     */
    private void initAds(View view) {
        adView = view.findViewById(R.id.adView1);
        delayedTask = new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        };

        // Hides the banner on any load failure and shows it on success only if ads are still
        // enabled, since the preference can change while a request is in flight.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (adView != null && !Prefs.getRemoveAdsStatus()) {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });
        loadAd();
    }
}
