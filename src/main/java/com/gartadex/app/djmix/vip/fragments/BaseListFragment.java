/*
 * Base for list screens that share a swipe-refresh container, a recycler, a progress bar and one
 * error layout (layoutError with imgError and tvError). showEmptyState and checkConnectivity fill
 * that same layout with different image and text. Both make a tap on the image call the subclass's
 * reload, and showErrorSnackbar offers the same retry as a snackbar action. A Handler is made in
 * onCreate, and any task stored in delayedTask is removed from it in onDestroy.
 */
package com.gartadex.app.djmix.vip.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.google.android.material.snackbar.Snackbar;
import com.music.app.dj.nonstop.R;

/**
 * base List fragment */
public abstract class BaseListFragment extends Fragment {
    /**
     * Left null here; PagedTrackFragment.initViews assigns swipeRefreshLayout and progressBar, and
     * checkConnectivity checks swipeRefreshLayout and recyclerView for null before using them.
     */
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected ProgressBar progressBar;

    /* Handler & Runnable */
    protected Runnable delayedTask;
    /**
     * Created in onCreate, so it is null before that. onDestroy removes delayedTask from it, so a
     * subclass that posts a runnable here must store it in delayedTask for it to be dropped on
     * destroy.
     */
    protected Handler handler;

    /**
     * Flag for current loading status */
    public boolean loading = false;

    /**
     * Flag for data loaded */
    public boolean dataLoaded = false;

    /**
     * Reload all */
    public abstract void reload();

    protected void showEmptyState() {
        // Returns quietly before onCreateView or after the view is destroyed, since every lookup
        // below goes through getView().
        if(getView() == null) {
            return;
        }

        getView().findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
        ((ImageView) getView().findViewById(R.id.imgError)).setImageResource(R.mipmap.ic_common_empty_data);
        ((TextView) getView().findViewById(R.id.tvError)).setText(R.string.msg_empty_result);
        getView().findViewById(R.id.imgError).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }
    /**
     * Subclasses return false to have no swipe container; PagedTrackFragment then never looks up
     * or touches swipeRefreshLayout.
     */
    protected boolean isSwipeRefreshEnabled() {
        return true;
    }

    /**
     * Returns false without touching views when there is no context. When online it hides the
     * error layout and shows the list. When offline it hides the list and progress bar, stops a
     * running refresh spinner and shows the disconnect error, so reload can simply return on
     * false.
     */
    protected boolean checkConnectivity() {
        if(getContext() == null) {
            return false;
        }

        boolean connected = AppUtils.isNetworkAvailable(getContext());
        if(connected) {
            getView().findViewById(R.id.layoutError).setVisibility(View.GONE);
            if(recyclerView != null)
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            if(recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }

            if(isSwipeRefreshEnabled()) {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            progressBar.setVisibility(View.GONE);
            getView().findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
            ((ImageView) getView().findViewById(R.id.imgError)).setImageResource(R.mipmap.ic_common_disconnect);
            ((TextView) getView().findViewById(R.id.tvError)).setText(R.string.msg_error_no_connection);
            getView().findViewById(R.id.imgError).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
        }
        return connected;
    }


    /**
     * Anchored to the activity's content view; when the fragment has no activity, nothing is
     * shown.
     */
    protected void showErrorSnackbar() {
        if(getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().getDecorView() != null) {
            Snackbar snackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), R.string.msg_get_track_information_error, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.lbl_btn_try_again, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            }).show();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so a pending task cannot fire on a destroyed fragment.
        if(delayedTask != null) {
            handler.removeCallbacks(delayedTask);
        }
        super.onDestroy();
    }
}
