/*
 * Shows the tracks of one local playlist stored in Table_Playlist_Detail, and the first time a
 * synced playlist is opened it pulls that playlist's song list from the server and adds the
 * missing rows. loadPlaylist sets playlistId and syncId, reloads the list through queryTracks, and
 * then calls syncRemoteTracks. Deleting a track removes its row and saves a pending SyncRecord.
 * SyncService is started only when the playlist has a syncId. The header buttons hand off to the
 * base class's selection, delete and play actions.
 */
package com.gartadex.app.djmix.vip.fragments.playlistdetail;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.ApiClient;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.music.app.dj.nonstop.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistDetailFragment extends TrackListFragment {
    private int playlistId;
    private String syncId;


    /**
     * Column list shared by queryTracks; each selected row carries these five columns and no
     * others.
     */
    private static String getProjection() {
        return "objectId,title,author,thumb,link_play";
    }

    private void syncRemoteTracks() {
        // A stored id only matches if a ';' follows it, and the ';' prefix lets the first id
        // match. For example, a stored "5;12;" with syncId "12" gives ";5;12;", which contains
        // ";12;", while syncId "2" does not match.
        final String pulledSyncIds = Prefs.getUserPlaylistDetail();

        // A pull needs a logged-in user, a server-side id for this playlist and a network
        // connection. If any is missing, nothing is fetched and the playlist is not marked as
        // pulled.
        if (TextUtils.isEmpty(Prefs.getUserId())) {
            return;
        }

        if (TextUtils.isEmpty(syncId)) {
            return;
        }

        if (!AppUtils.isNetworkAvailable(getContext())) {
            return;
        }

        // Each playlist is pulled from the server only once
        if (!TextUtils.isEmpty(pulledSyncIds) && (";" + pulledSyncIds).contains(";" + syncId + ";")) {
            return;
        }

        // The download runs in doInBackground; the database inserts and list refresh run in
        // onPostExecute on the main thread, for the playlist that was open when it started.
        final int fetchedPlaylistId = playlistId;
        final String fetchedSyncId = syncId;
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                String url = strings[0];
                OkHttpClient client = new OkHttpClient();
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                Request request = builder.build();
                // On an IOException the empty string is returned. new JSONObject("") then throws
                // in onPostExecute, which is caught, so nothing is inserted and a later load tries
                // again.
                String result = "";
                try {
                    result = client.newCall(request).execute().body().string();
                } catch (IOException e) {
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject object = new JSONObject(result);

                    // The response must carry "success": true. Anything else is dropped without
                    // marking the playlist as pulled.
                    if (!object.has("success") || !object.getBoolean("success")) {
                        return;
                    }

                    if (!object.has("result")) {
                        return;
                    }

                    JSONObject resultJson = object.getJSONObject("result");

                    if (resultJson != null && resultJson.has("song_ids")) {
                        JSONArray remoteSongs = resultJson.getJSONArray("song_ids");

                        for (int i = 0; i < remoteSongs.length(); i++) {
                            JSONObject song = remoteSongs.getJSONObject(i);
                            Track track = new Track(song);

                            // Songs already in this playlist are skipped, so a retried pull after
                            // a partial failure adds no duplicate rows.
                            if (DatabaseManager.getInstance().isInPlaylist(fetchedPlaylistId, track.objectId)) {
                                continue;
                            }

                            ContentValues values = track.toContentValues();
                            values.put("sync_id", fetchedSyncId);
                            values.put("playlistId", fetchedPlaylistId);

                            DatabaseManager.getInstance().insert("Table_Playlist_Detail", values);
                        }

                        // The playlist is marked as pulled only after the whole array is
                        // processed. A JSONException partway through keeps the rows already
                        // inserted, but the next load retries the pull.
                        Prefs.appendUserPlaylistDetail(fetchedSyncId);

                        // The list is reloaded from the database so the newly inserted rows show
                        // up.
                        loadTracks();

                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } catch (JSONException e) {

                }
            }
        }.execute(ApiClient.getUserPlaylistDetailUrl(getContext(), syncId));
    }

    @Override
    protected Cursor queryTracks() {
        // playlistId is an int, so only digits are put into the SQL text. Until loadPlaylist runs
        // it is 0, and this selects playlistId = 0.
        String selection = "playlistId = " + playlistId;

        String sql = "SELECT " + getProjection() + " FROM Table_Playlist_Detail WHERE " + selection;

        return DatabaseManager.getInstance().rawQuery(sql, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RecyclerView is set up here, so loadPlaylist, which calls notifyDataSetChanged on
        // its adapter, must not run before this view exists.
        View view = inflater.inflate(R.layout.fragment_playlist_detail, container, false);

        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new TrackAdapter());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This first load uses whatever playlistId is set at this point. loadPlaylist reloads once
        // the real id is known.
        loadTracks();

        header = view.findViewById(R.id.dynamicHeader);
        header.addButton(R.string.common_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });

        header.addButton(R.string.common_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(null);
            }
        }, true);

        header.addButton(R.string.common_play, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTracks(null);
            }
        }, true);

        header.addButton(R.string.common_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();
            }
        });

        // Tapping the header's selection view switches the list into multi-select mode, which the
        // cancel, delete, play and all buttons act on.
        header.selectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterSelectionMode();
            }
        });
    }

    @Override
    protected void onTrackDeleted(Track track) {
        // The row is matched by both track and playlist, so the same track in other playlists is
        // kept.
        String selection = "objectId = ? AND playlistId = ?";
        String[] selectionArgs = new String[]{track.objectId, String.valueOf(playlistId)};

        int result = DatabaseManager.getInstance().delete("Table_Playlist_Detail", selection, selectionArgs);

        // A sync record is queued only when a row was actually removed.
        if (result > 0) {
            try {
                JSONObject syncData = new JSONObject();

                syncData.put("user_id", Prefs.getUserId());
                syncData.put("playlist_objectId", syncId);
                syncData.put("song_id", track.objectId);
                syncData.put("is_new", false);

                String message = syncData.toString();

                // The record is saved as pending even for a playlist with no syncId. The service
                // is started only if the save returned a positive id, the fragment is attached to
                // an activity and syncId is set.
                SyncRecord record = new SyncRecord("sync_type_playlist_detail", "sync_action_delete", "sync_status_pending", message);
                long savedId = record.save();

                if (savedId > 0L && getActivity() != null && !TextUtils.isEmpty(syncId)) {
                    Intent sync = new Intent(getActivity(), SyncService.class);
                    getActivity().startService(sync);
                }

            } catch (JSONException e) {
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // public
    ///////////////////////////////////////////////////////////////////////////

    public void loadPlaylist(int playlistId, String syncId) {
        // Both ids are replaced before loading, and the pull started below captures the values set
        // here.
        this.playlistId = playlistId;
        this.syncId = syncId;

        loadTracks();

        // This refreshes for the local rows, or for none. Rows fetched from the server trigger
        // their own refresh in onPostExecute.
        recyclerView.getAdapter().notifyDataSetChanged();

        syncRemoteTracks();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Override
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected int getOptionSheetLayout() {
        return R.layout.sheet_playlist_detail_track_option;
    }
}
