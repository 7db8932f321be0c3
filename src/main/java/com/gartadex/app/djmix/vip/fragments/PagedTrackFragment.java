/*
 * Loads tracks page by page from a subclass URL and shows them in the inherited recycler. refresh,
 * or a pull on the swipe container, restarts at page zero and replaces the list; scrolling down to
 * the load-more threshold sets loadingMore and appends instead. reload turns pageIndex into offset
 * and pageSize and runs the HTTP call in an AsyncTask. Its onPostExecute parses the JSON "result"
 * array into trackList before clearing the loading flags. Subclasses must set recyclerView,
 * layoutManager and an adapter before initViews and reload, since both dereference them.
 */
package com.gartadex.app.djmix.vip.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartadex.app.djmix.vip.fragments2.PersonalFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.google.android.material.snackbar.Snackbar;
import com.music.app.dj.nonstop.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PagedTrackFragment extends BaseListFragment {
    /**
     * Created in onCreate; parseTracks clears it for a first page and appends to it when
     * loadingMore is set.
     */
    protected ArrayList<Track> trackList;

    protected LinearLayoutManager layoutManager;

    /**
     * Flag for loading more data. */
    protected boolean loadingMore = false;

    /**
     * Counts requests issued since the last refresh. reload derives offset and pageSize from it
     * before incrementing it, and a failed request gives its count back.
     */
    protected int pageIndex = 0;
    /**
     * Both are set in reload before getUrl and getRequestBody are called, so overrides can read
     * them for the current request.
     */
    protected int offset = 0;
    protected int pageSize = 30;

    protected int getFirstPageSize() {
        return 30;
    }

    protected int getNextPageSize() {
        return 10;
    }

    protected int getLoadMoreThreshold() {
        return 10;
    }

    protected abstract String getUrl();

    /**
     * recyclerView must already be set, because the scroll listener is added to it here;
     * progressBar is assigned at the end.
     */
    protected void initViews(View rootView) {
        if(isSwipeRefreshEnabled()) {
            swipeRefreshLayout = rootView.findViewById(R.id.swipeContainer);
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.red));
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // Fires only when exactly the threshold count of items remains from the first
                // visible one while scrolling down. For example, 30 items with item 20 first
                // visible gives 30 - 20 = 10.
                if((layoutManager.getItemCount() - firstVisibleItem) == getLoadMoreThreshold() && dy > 0) {
                    loadingMore = true;
                    reload();
                }

                super.onScrolled(rv, dx, dy);
            }
        });
        progressBar = rootView.findViewById(R.id.prgLoading);
    }

    /**
     * Restarts at the first page. loadingMore is cleared, so the fetched page replaces the list.
     */
    public void refresh() {
        pageIndex = 0;
        loadingMore = false;
        reload();
    }

    /**
     * Sent only when getHttpMethod is not GET, as a body of type PersonalFragment.PLAIN_TEXT_TYPE;
     * it is called on the background thread.
     */
    protected String getRequestBody() {
        return "{}";
    }

    protected void parseTracks(String jsonContent) {
        try {
            JSONObject jsonObject = new JSONObject(jsonContent);
            // getJSONArray throws when "result" is missing or not an array, which lands in
            // showLoadError.
            JSONArray result = jsonObject.getJSONArray("result");

            // An empty first page shows the empty state; an empty later page adds nothing and
            // leaves the list as it was.
            if (result != null && result.length() > 0) {
                if (!loadingMore) {
                    trackList.clear();
                }

                for (int i = 0; i < result.length(); i++) {
                    JSONObject item = result.getJSONObject(i);
                    Track track = new Track(item);
                    trackList.add(track);
                }

                // dataLoaded turns true only after a non-empty page.
                recyclerView.getAdapter().notifyDataSetChanged();
                dataLoaded = true;
            } else {
                if(!loadingMore) {
                    showEmptyState();
                }
            }
        } catch (JSONException e) {
            showLoadError();
        }
    }

    /**
     * The failed page is requested again by the next load; the retry appends it unless it is the
     * first page.
     */
    protected void showLoadError() {
        // Gives back the count taken by the failed request. For example, a failing second request
        // had moved pageIndex from 1 to 2; this sets it back to 1, so the retry asks for offset 30
        // again.
        if(pageIndex > 0) {
            pageIndex--;
        }
        if(getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().getDecorView() != null) {
            Snackbar snackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), R.string.msg_get_track_information_error, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.lbl_btn_try_again, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadingMore = pageIndex > 0;
                    reload();
                }
            }).show();
        }
    }

    protected void onBeforeLoad() {

    }

    @Override
    public void reload() {
        // Runs on every call, even when offline or already loading.
        onBeforeLoad();

        if(!checkConnectivity()) {
            return;
        }

        if(getActivity() == null) {
            return;
        }

        if(getActivity() == null) {
            return;
        }

        // Disabled before the loading check, so for a call dropped while busy, the running
        // request's onPostExecute enables it again.
        if(isSwipeRefreshEnabled()) {
            swipeRefreshLayout.setEnabled(false);
        }

        // A call made during a running request is dropped with pageIndex unchanged.
        if(loading) {
            return;
        }

        loading = true;

        // Only a first-page load hides the list and shows the progress bar; a load-more keeps the
        // list visible.
        if(!loadingMore) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            recyclerView.scrollToPosition(0);
        }

        // With the default sizes, pageIndex 0 gives offset 0 and size 30, 1 gives offset 30 and
        // size 10, and 2 gives offset 40 and size 10.
        if(pageIndex == 0) {
            offset = 0;
            pageSize = getFirstPageSize();
        } else {
            pageSize = getNextPageSize();
            offset = (pageIndex-1) * getNextPageSize() + getFirstPageSize();
        }

        pageIndex++;

        // getHttpMethod and getUrl are evaluated here on the main thread, after offset and
        // pageSize are set.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String method = params[0];
                String apiUrl = params[1];
                String result = "";
                OkHttpClient client = new OkHttpClient();
                RequestBody body = null;
                if(!method.equals("GET")) {
                    body = RequestBody.create(PersonalFragment.PLAIN_TEXT_TYPE, getRequestBody());
                }

                Request.Builder builder = new Request.Builder();
                builder.method(method, body);
                builder.url(apiUrl);
                Request request = builder.build();
                try {
                    // An IOException leaves the result empty, which onPostExecute treats as a load
                    // error.
                    result = client.newCall(request).execute().body().string();
                } catch (IOException e) {
                }

                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                if(isSwipeRefreshEnabled()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                if(isSwipeRefreshEnabled()) {
                    swipeRefreshLayout.setEnabled(true);
                }

                // parseTracks reads loadingMore, so the flags are cleared only after it has run.
                if(!TextUtils.isEmpty(s)) {
                     parseTracks(s);
                } else {
                    showLoadError();
                }

                loading = false;
                loadingMore = false;
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }.execute(getHttpMethod(), getUrl());
    }

    /**
     * Return a method other than GET to send getRequestBody with the request.
     */
    protected String getHttpMethod() {
        return "GET";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before any view exists, so parseTracks always has a list to fill.
        trackList = new ArrayList<>();
    }



}
