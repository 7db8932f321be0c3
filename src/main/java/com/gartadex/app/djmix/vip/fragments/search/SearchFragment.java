/*
 * Searches tracks on the server and shows the results as a paged list. performSearch hides the
 * keyboard, clears the shared trackList, reads the query and calls the base class's refresh. The
 * base class then fetches pages using getUrl, getHttpMethod and getRequestBody. An empty query
 * leaves the list cleared and sends no request. The keyboard is forced open when the views are set
 * up and hidden on pause.
 */
package com.gartadex.app.djmix.vip.fragments.search;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.gartadex.app.djmix.vip.adapters.SearchTrackAdapter;
import com.gartadex.app.djmix.vip.fragments.PagedTrackFragment;
import com.gartadex.app.djmix.vip.utils.ApiClient;
import com.music.app.dj.nonstop.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends PagedTrackFragment {
    private EditText searchInput;
    private ImageView clearButton;

    private String query;
    private SearchTrackAdapter searchAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created once in onCreate around the shared trackList, so it survives
        // view recreation.
        searchAdapter = new SearchTrackAdapter(trackList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(searchAdapter);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // searchInput is assigned in initViews, so onViewCreated must have run before a pause.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);

        // The error layout starts hidden. checkConnectivity in the base class decides what to show
        // next.
        getView().findViewById(R.id.layoutError).setVisibility(View.GONE);

        checkConnectivity();
    }

    @Override
    protected String getRequestBody() {
        String body = "";
        try {
            JSONObject object = new JSONObject();
            // pageSize and offset come from the paging base class. With pageSize 20 and offset 40,
            // the body asks for results 41 to 60 of the current query. If building the JSON
            // throws, an empty body is sent.
            object.put("limit", pageSize);
            object.put("skip", offset);
            object.put("query", query);
            body = object.toString();
        } catch (JSONException e) {

        }

        return body;
    }

    @Override
    protected String getUrl() {
        return ApiClient.getSearchTrackUrl(getActivity());
    }

    @Override
    protected String getHttpMethod() {
        return "POST";
    }

    public void performSearch() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        // The list is cleared before the empty check, so searching with an empty box empties the
        // results.
        trackList.clear();
        searchAdapter.notifyDataSetChanged();
        query = searchInput.getText().toString();
        if (TextUtils.isEmpty(query)) {
            return;
        }

        refresh();
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        searchInput = view.findViewById(R.id.edtSearch);
        clearButton = view.findViewById(R.id.imgSearchRemoveText);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. Other actions return false and
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();

                    return true;
                }

                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the text is cleared. The current results and query stay until the next
                // search.
                searchInput.setText("");
            }
        });

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the soft keyboard as soon as the views are set up, so the user can start typing.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    protected boolean isSwipeRefreshEnabled() {
        // Pull-to-refresh is turned off; new results come only from performSearch.
        return false;
    }
}
