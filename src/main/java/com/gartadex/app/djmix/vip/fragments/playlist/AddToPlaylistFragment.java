/*
 * Lists the locally stored playlists, newest first, and lets the user pick one to receive the
 * track held by the hosting AddToPlaylistActivity. The playlists list is filled in onCreate,
 * refilled when the create-playlist screen returns RESULT_OK for request 1234, and read by the
 * adapter for each row. Picking a playlist either shows a toast if the track is already there, or
 * inserts a detail row, queues a pending sync record when a user id is stored, and finishes the
 * activity with RESULT_OK. Opening the create screen also requires a stored user id.
 */
package com.gartadex.app.djmix.vip.fragments.playlist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlist.CreateNewPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.models.PlaylistLocal;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.music.app.dj.nonstop.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToPlaylistFragment extends Fragment {

    /**
     * Shared by reloadPlaylists, the count label and PlaylistAdapter; it is created once in
     * onCreate and then only cleared and refilled in place, so the adapter keeps reading the same
     * list object.
     */
    private ArrayList<PlaylistLocal> playlists;
    private TextView createPlaylistButton, playlistCountView;

    private RecyclerView recyclerView;

    /**
     * playlistCountView is still null during the reload in onCreate, so the label is skipped
     * there; onViewCreated calls this again once the view has been found.
     */
    private void updatePlaylistCount() {
        if (playlistCountView != null) {
            String text = getString(R.string.common_playlist, playlists.size());
            playlistCountView.setText(text);
        }
    }

    /**
     * Each cursor row becomes a PlaylistLocal read from the cursor's current position; a null or
     * empty cursor leaves the list empty, and the cursor is closed in either case.
     */
    private ArrayList<PlaylistLocal> reloadPlaylists() {
        playlists.clear();
        Cursor c = queryPlaylists();
        if (c != null && c.moveToFirst()) {
            do {
                PlaylistLocal playlist = new PlaylistLocal(c);
                playlists.add(playlist);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        updatePlaylistCount();
        return playlists;
    }

    private Cursor queryPlaylists() {
        return DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Playlist ORDER BY createdAt DESC", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1234 matches the request code used when opening CreateNewPlaylistActivity;
        // notifyDataSetChanged is needed because the list is refilled in place with no per-item
        // change events.
        if (requestCode == 1234 &&
                resultCode == Activity.RESULT_OK) {
            reloadPlaylists();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playlists = new ArrayList<>();
        // Loading here, before onCreateView, means the adapter and the empty check in
        // onViewCreated already see the playlists.
        reloadPlaylists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_to_playlist, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        //tạo 1 adapter
        recyclerView.setAdapter(new PlaylistAdapter());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        createPlaylistButton = view.findViewById(R.id.tvCreatePlaylist);
        createPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty treats both a null and an empty user id as missing, so the
                // create screen is not opened for either.
                if (TextUtils.isEmpty(Prefs.getUserId())) {
                    AppUtils.showToast(getContext(), R.string.msg_login_require);
                } else {
                    Intent intent = new Intent(getActivity(), CreateNewPlaylistActivity.class);
                    intent.putExtra("PARAM_TYPE_ACTIVITY", 0);
                    startActivityForResult(intent, 1234);
                    getActivity().overridePendingTransition(R.anim.layout1, R.anim.layout7);
                }
            }
        });

        playlistCountView = view.findViewById(R.id.tvPlaylistCount);
        updatePlaylistCount();

        // The toast reflects the load done in onCreate, so it appears each time the view is
        // created while no playlists exist.
        if (playlists.size() == 0) {
            AppUtils.showToast(getContext(), R.string.msg_empty_result);
        }
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Both position and playlist are assigned in onBindViewHolder; onClick relies on playlist
         * having been bound.
         */
        public int position;
        public PlaylistLocal playlist;
        public ImageView optionImage;
        public TextView titleView, infoView;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            this.optionImage = itemView.findViewById(R.id.imgOption);
            this.titleView = itemView.findViewById(R.id.tvTitle);
            this.infoView = itemView.findViewById(R.id.tvInfo);
            //listen event item row clicked!
            itemView.setOnClickListener(PlaylistViewHolder.this);
            itemView.setLongClickable(true);
        }

        /**
         * The host must be an AddToPlaylistActivity, whose track field supplies the track; any
         * other host makes the cast throw ClassCastException.
         */
        @Override
        public void onClick(View view) {
            // A track already in the playlist, matched by playlist id and track objectId, is not
            // inserted again; a toast is shown instead.
            if (DatabaseManager.getInstance().isInPlaylist(this.playlist.id, ((AddToPlaylistActivity) getActivity()).track.objectId)) {
                AppUtils.showToast(getView(), R.string.msg_track_already_in_playlist, -1);
            } else {
                addTrackToPlaylist(this.playlist, ((AddToPlaylistActivity) getActivity()).track);
            }
        }
    }

    /**
     * The detail row is the track's content values plus playlistId; an insert result of zero or
     * less shows the failure toast and leaves the screen open.
     */
    private void addTrackToPlaylist(PlaylistLocal playlist, Track track) {
        ContentValues contentValues = track.toContentValues();
        contentValues.put("playlistId", playlist.id);

        if (DatabaseManager.getInstance().insert("Table_Playlist_Detail", contentValues) > 0L) {
            try {
                JSONObject object = new JSONObject();
                object.put("user_id", Prefs.getUserId());
                // A playlist without a syncId sends JSON null, so the key is present in the
                // payload either way.
                object.put("playlist_objectId", playlist.syncId == null ? JSONObject.NULL : playlist.syncId);
                object.put("song_id", track.objectId);
                object.put("is_new", true);
                String value = object.toString();

                // With no stored user id, id stays 0: no sync record is saved and SyncService is
                // not started, but the activity still finishes with RESULT_OK because the local
                // insert already succeeded.
                long id = TextUtils.isEmpty(Prefs.getUserId()) ? 0 : new SyncRecord(
                        "sync_type_playlist_detail",
                        "sync_action_create",
                        "sync_status_pending",
                        value,
                        "Table_Playlist_Detail", playlist.id).save();
                // The service is started only when save returned a positive id and the fragment is
                // still attached.
                if (id > 0 && getActivity() != null) {
                    Intent syncService = new Intent(getActivity(), SyncService.class);
                    getActivity().startService(syncService);
                }
                // Reached only when the JSON payload was built without a JSONException.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } catch (JSONException ex) {

            }
        } else {
            AppUtils.showToast(getContext(), R.string.msg_add_track_to_playlist_failed);
        }
    }

    /**
     * Lớp adapter Playlist
     */
    private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistViewHolder> {

        @Override
        public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_playlist, parent, false);
            PlaylistViewHolder holder = new PlaylistViewHolder(itemRow);
            itemRow.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(PlaylistViewHolder viewHolder, int position) {
            PlaylistLocal item = playlists.get(position);
            viewHolder.playlist = item;
            viewHolder.position = position;
            viewHolder.titleView.setText(item.name);

            // Runs one count query per bind; for example, playlist id 7 with three detail rows
            // yields Total 3, shown through common_tracks formatted with 3.
            String sql = "SELECT COUNT (playlistId) AS Total FROM Table_Playlist_Detail WHERE playlistId = " + item.id;
            Cursor c = DatabaseManager.getInstance().rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                int total = c.getInt(c.getColumnIndex("Total"));
                String textInfo = getString(R.string.common_tracks, total);
                viewHolder.infoView.setText(textInfo);
            }
            if (c != null) {
                c.close();
            }

            // The per-row option icon is always hidden in this picker.
            viewHolder.optionImage.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so the row count changes only after reloadPlaylists and a
            // data-set notification.
            return playlists.size();
        }
    }
}
