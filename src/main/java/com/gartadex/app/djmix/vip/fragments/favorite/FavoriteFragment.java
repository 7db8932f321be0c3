/*
 * Shows the user's favorite tracks from the local Table_Favorites table and wires a selection
 * header for cancel, delete, play and select-all. When the view is created, a signed-in user on a
 * live network whose favorites have not yet been imported gets a one-time background fetch from
 * the server. Each server track not already stored locally is inserted, then the import flag is
 * set and the list is reloaded. Deleting a favorite removes the local row first and, for a
 * signed-in user, saves a pending delete SyncRecord and starts SyncService to send it.
 */
package com.gartadex.app.djmix.vip.fragments.favorite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.download.DownloadManager;
import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.utils.ApiClient;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.music.app.dj.nonstop.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteFragment extends TrackListFragment {

    @Override
    protected Cursor queryTracks() {
        // The query selects the six columns from getColumns with no WHERE or ORDER BY, so every
        // favorite is returned in the database's own order. The null argument array is fine
        // because the SQL has no placeholders.
        final StringBuilder query = new StringBuilder();
        query.append("SELECT ")
                .append(getColumns())
                .append(" FROM ")
                .append("Table_Favorites");

        return DatabaseManager.getInstance().rawQuery(query.toString(), null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        // recyclerView is assigned here, before onViewCreated runs, because the import callback
        // later reloads data into it and notifies its adapter.
        recyclerView = view.findViewById(R.id.recyclerview);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new TrackAdapter());

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        header = view.findViewById(R.id.dynamicHeader);
        header.addButton(R.string.common_cancel, v -> clearSelection());
        header.addButton(R.string.common_delete, v -> confirmDelete(null), true);
        header.addButton(R.string.common_play, v -> playTracks(null), true);
        header.addButton(R.string.common_all, v -> selectAll());
        header.selectionView.setOnClickListener(v -> enterSelectionMode());

        // The title takes the size of tracks at this moment; the import callback below reloads the
        // tracks but never calls setHeaderTitle itself.
        setHeaderTitle(getString(R.string.common_tracks, tracks.size()));

        // All three conditions must hold. The favorite-status flag becomes true only after a
        // successful import, so a failed or malformed fetch leaves it false and the import is
        // tried again on the next view creation.
        if (!TextUtils.isEmpty(Prefs.getUserId())
                && AppUtils.isNetworkAvailable(getContext())
                && !Prefs.getUserFavoriteStatus()) {
            @SuppressLint("StaticFieldLeak")
            AsyncTask<String, Void, String> importTask = new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    // The single parameter is the URL passed to execute further down.
                    String url = strings[0];
                    OkHttpClient client = new OkHttpClient();
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    Request request = builder.build();

                    // If the request throws, the empty result is not a valid JSON object, so
                    // parsing in onPostExecute fails into its catch and nothing is imported.
                    String result = "";
                    try {
                        result = client.newCall(request).execute().body().string();
                    } catch (IOException ex) {
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String s) {
                    try {
                        JSONObject json = new JSONObject(s);
                        // The expected body is shaped like
                        // {"success":true,"result":{"song_ids":[{...},{...}]}}. If any of these
                        // keys is absent, no rows are inserted and the flag stays unset.
                        if (json.has("success") && json.getBoolean("success")) {
                            if (json.has("result")) {
                                JSONObject object = json.getJSONObject("result");
                                if (object != null && object.has("song_ids")) {
                                    JSONArray jSongIDs = object.getJSONArray("song_ids");
                                    for (int i = 0; i < jSongIDs.length(); i++) {
                                        // A parse error partway through the array leaves the rows
                                        // already inserted and skips setting the flag. The count
                                        // check below keeps a later retry from inserting those
                                        // rows twice.
                                        Track track = new Track(jSongIDs.getJSONObject(i));

                                        String selection = "objectId=?";
                                        String[] conditions = new String[]{track.objectId};
                                        // The duplicate check matches on objectId. For example, if
                                        // the server returns three tracks and one is already a
                                        // local favorite, only two inserts happen.
                                        long count = DatabaseManager.getInstance().countRows("Table_Favorites", selection, conditions);

                                        if (count <= 0) {
                                            // insert
                                            ContentValues values = track.toContentValues();
                                            // objectId is copied into sync_id as well as being
                                            // part of the track's own values.
                                            values.put("sync_id", track.objectId);
                                            DatabaseManager.getInstance().insert("Table_Favorites", values);
                                        }
                                    }
                                    // save user favorite status
                                    Prefs.setUserFavoriteStatus(true);
                                    // reload tracks
                                    loadTracks();
                                    // notify update
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            };
            // ApiClient builds the user-specific favorites URL, which becomes strings[0] in
            // doInBackground.
            importTask.execute(ApiClient.getUserFavoriteUrl(getContext()));
        }
    }

    @Override
    protected void onTrackDeleted(Track track) {
        String[] selectionArgs = new String[]{String.valueOf(track.objectId)};
        // The local row is deleted whether or not a user is signed in; only the sync step below
        // depends on a user id.
        DatabaseManager.getInstance().delete("Table_Favorites", "objectId = ?", selectionArgs);
        if (!TextUtils.isEmpty(Prefs.getUserId())) {
            try {
                JSONObject syncData = new JSONObject();
                syncData.put("user_id", Prefs.getUserId());
                syncData.put("song_id", track.objectId);
                String params = syncData.toString();
                // The params string holds JSON such as {"user_id":"…","song_id":"…"} for
                // SyncService to read back from the saved record.
                SyncRecord syncRecord = new SyncRecord("sync_type_favorite", "sync_action_delete", "sync_status_pending", params);
                long recordId = syncRecord.save();
                // The service is started only when save returns a positive row id and the fragment
                // is still attached to an activity.
                if (recordId > 0) {
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), SyncService.class);
                        getActivity().startService(intent);
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    protected void downloadTrack(Track track) {
        // Nothing is queued while the fragment is detached.
        if (getActivity() == null) return;
        DownloadManager.getInstance().download(track);
    }

    @Override
    protected void openAddToPlaylist(Track track) {
        Intent intent = new Intent(getContext(), AddToPlaylistActivity.class);
        intent.putExtra("PARAM_TRACK", track);
        // The chosen playlist result comes back through onActivityResult under request code 1509.
        startActivityForResult(intent, 1509);
    }

    /**
     * Favorites read cateId where history reads createdAt; the other five columns are the same.
     */
    private String getColumns() {
        StringBuilder builder = new StringBuilder();
        builder.append("objectId").append(",")
                .append("title").append(",")
                .append("author").append(",")
                .append("thumb").append(",")
                .append("cateId").append(",")
                .append("link_play");
        return builder.toString();
    }

    @Override
    protected int getOptionSheetLayout() {
        // The option sheet layout differs from the history one.
        return R.layout.sheet_favorite_track_option;
    }
}
