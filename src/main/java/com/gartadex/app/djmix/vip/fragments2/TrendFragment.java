/*
 * Shows trending tracks in a swipe-to-refresh list, loaded in pages of seven by the
 * PagedTrackFragment base class, which builds requests with getUrl, calls onBeforeLoad and passes
 * responses to parseTracks. Each response's "result" array replaces the TrendAdapter contents on a
 * fresh load and is appended on load-more. Unless ads were removed, a banner is set up; a failed
 * load hides it and retries after 90 seconds through the shared handler. Pause, resume and destroy
 * are passed on to the ad view.
 */
package com.gartadex.app.djmix.vip.fragments2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartadex.app.djmix.vip.adapters.TrendAdapter;
import com.gartadex.app.djmix.vip.fragments.PagedTrackFragment;
import com.gartadex.app.djmix.vip.utils.ApiClient;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.music.app.dj.nonstop.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendFragment extends PagedTrackFragment {
    private TrendAdapter adapter;
    /**
     * Stays null when ads were already removed at view creation, because setupAds is then skipped;
     * every lifecycle method checks for that.
     */
    private AdView adView;

    private void loadBannerAd() {
        // The status is checked again at load time, so removing ads after setup also stops later
        // loads, including scheduled retries.
        if (Prefs.getRemoveAdsStatus()) return;
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trend_new, container, false);
        initTrendViews(view);
        return view;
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
        // Resumes only when the banner is actually shown on screen.
        if (adView != null && adView.isShown()) {
            adView.resume();
        }
        // Hides a banner that was set up earlier if ads have since been removed.
        if (Prefs.getRemoveAdsStatus()) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected String getUrl() {
        // offset and pageSize are kept by the base class as pages load.
        return ApiClient.getTrendingUrl(getContext(), offset, pageSize);
    }

    @Override
    protected void onBeforeLoad() {
        // A load of the first page hides the banner; it becomes visible again only when onAdLoaded
        // fires.
        if (pageIndex == 0 && adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    private void setupAds(View root) {
        adView = root.findViewById(R.id.adView1);
        // Reuses the base class's delayedTask field to hold the retry for the handler.
        delayedTask = new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        };
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
                // Each failed load schedules one retry 90000 ms, i.e. 90 seconds, later.
                handler.postDelayed(delayedTask, 90000);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (adView != null) {
                    // Shows the banner only if ads were not removed while the request was in
                    // flight.
                    if (!Prefs.getRemoveAdsStatus())
                        adView.setVisibility(View.VISIBLE);
                }
            }
        });
        loadBannerAd();
    }

    /**
     * A missing "result" array throws JSONException and ends in showLoadError.
     */
    @Override
    protected void parseTracks(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // Parsing song response
            JSONArray array = object.getJSONArray("result");
            if (array != null && array.length() > 0) {
                // A fresh load clears the adapter first; load-more appends to what is already
                // shown.
                if (!loadingMore) adapter.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    adapter.addItem(json);
                }
                adapter.notifyDataSetChanged();
                dataLoaded = true;
            } else if (!loadingMore) {
                recyclerView.setVisibility(View.GONE);
                showEmptyState();
            }
            // Resets the base class's loading flags so the next page can be requested.
            loading = false;
            loadingMore = false;
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            recyclerView.setVisibility(View.GONE);
            showLoadError();
        }
    }

    private void initTrendViews(View root) {
        swipeRefreshLayout = root.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.red));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        recyclerView = root.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TrendAdapter();
        recyclerView.setAdapter(adapter);
        initViews(root);
        if (!Prefs.getRemoveAdsStatus())
            setupAds(root);
    }

    @Override
    protected int getNextPageSize() {
        // Every later page asks for 7 tracks, the same as the first.
        return 7;
    }

    @Override
    protected int getFirstPageSize() {
        return 7;
    }

    @Override
    protected int getLoadMoreThreshold() {
        // Threshold value handed to the base class's load-more check.
        return 2;
    }
}
