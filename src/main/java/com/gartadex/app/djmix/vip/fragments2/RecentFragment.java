/*
 * Lists recent tracks for a chosen category in a paged list, with a category label, a selector and
 * an optional banner. onCreate builds the adapter over the inherited trackList, onCreateView
 * attaches it to a new RecyclerView, and onViewCreated wires the selector to a listener supplied
 * through setClickListener, then reloads and sets up ads. getUrl builds each page request from the
 * category and the inherited pageSize and offset. setCategory updates the label and calls refresh.
 */
package com.gartadex.app.djmix.vip.fragments2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.adapters.TrackAdapter;
import com.gartadex.app.djmix.vip.fragments.PagedTrackFragment;
import com.gartadex.app.djmix.vip.utils.ApiClient;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.models.Category;
import com.gartadex.app.djmix.vip.utils.admob.AdUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.music.app.dj.nonstop.R;

public class RecentFragment extends PagedTrackFragment {
    private Category category;
    private TextView labelView;
    private TextView selectView;
    private AdView adView;
    private TrackAdapter adapter;
    private View.OnClickListener clickListener;

    private void loadAd() {
        if (Prefs.getRemoveAdsStatus()) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Skipped when the banner is already on screen, so a visible ad is not requested again;
     * otherwise the banner hides on failure and shows on load only while ads are still enabled.
     */
    private void initAds() {
        if (adView.isShown()) {
            return;
        }
        delayedTask = new Runnable() {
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

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate rather than with the view, so it outlives view recreation and keeps
        // sharing the inherited trackList.
        adapter = new TrackAdapter(trackList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);

        recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        selectView = view.findViewById(R.id.tvCategorySelect);
        labelView = view.findViewById(R.id.tvCategoryLabel);
        // The listener is read only here, so setClickListener must be called before the view is
        // created to take effect.
        selectView.setOnClickListener(clickListener);
        // A banner of an earlier view is released before the new view's banner replaces it.
        if (adView != null) {
            adView.destroy();
        }
        adView = view.findViewById(R.id.adView1);
        // Loads tracks before ads are set up, so the list request is not held back by the banner.
        reload();

        if (!Prefs.getRemoveAdsStatus()) {
            initAds();
        }
    }

    @Override
    protected String getUrl() {
        // an id of -1 stands for all categories
        if (category == null || category.id == -1) {
            return ApiClient.getRecentTracksUrl(getActivity(), "all", pageSize, offset);
        }
        // Every URL built for a specific category also triggers AdUtils.showInterstitialAd; the
        // all-categories case never does.
        AdUtils.showInterstitialAd();
        return ApiClient.getRecentTracksUrl(getActivity(), String.valueOf(category.id), pageSize, offset);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Needs the view to exist, since labelView is only assigned in onViewCreated; refresh then
     * runs with the new category, which getUrl reads.
     */
    public void setCategory(Category category) {
        this.category = category;
        labelView.setText(category.name);
        refresh();
    }
}
