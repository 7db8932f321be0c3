/*
 * Lists the play history from the local Table_Histories table, newest first. Instead of per-item
 * selection buttons, the header's selection view acts as a delete-all control. It marks every
 * track with selectionState 2, asks for confirmation, and on OK deletes each marked track through
 * onTrackDeleted, reloads the list and refreshes the adapter. Deletions only touch the local
 * table; no sync record is created.
 */
package com.gartadex.app.djmix.vip.fragments.history;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.download.DownloadManager;
import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.music.app.dj.nonstop.R;

public class HistoryFragment extends TrackListFragment {
    @Override
    protected Cursor queryTracks() {
        final StringBuilder query = new StringBuilder();
        // ORDER BY createdAt DESC puts the most recently created row first. For example, a track
        // added after another one appears above it.
        query.append("SELECT ")
                .append(getColumns())
                .append(" FROM ")
                .append("Table_Histories")
                .append(" ORDER BY ")
                .append("createdAt")
                .append(" DESC");
        return DatabaseManager.getInstance().rawQuery(query.toString(), null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        // Assigned in onCreateView so it is ready before the dialog callbacks in onViewCreated use
        // it.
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

        // The selection view's text and click action are replaced here, so tapping it starts the
        // delete-all flow instead of normal selection mode.
        header.selectionView.setText(R.string.common_delete_all);
        header.selectionView.setOnClickListener(v -> {

            // mark every track for deletion while the confirmation dialog is shown
            for (int i = 0; i < tracks.size(); i++) {
                Track track = tracks.get(i);
                track.selectionState = 2;
            }

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
            builder.setTitle(R.string.title_dialog_are_you_sure);
            builder.setMessage(R.string.msg_dialog_delete_confirm);
            builder.setCancelable(true);
            // Cancel sets every selectionState to 0 rather than restoring each track's earlier value.
            builder.setNegativeButton(R.string.common_cancel, (dialogInterface, i) -> {
                for (int k = 0; k < tracks.size(); k++) {
                    tracks.get(k).selectionState = 0;
                }
                dialogInterface.dismiss();
            });
            // Back or an outside tap unmarks them too, so a later single delete takes one row.
            builder.setOnCancelListener(dialogInterface -> {
                for (int k = 0; k < tracks.size(); k++) {
                    tracks.get(k).selectionState = 0;
                }
            });
            builder.setPositiveButton(R.string.lbl_btn_ok, (dialogInterface, i) -> {
                dialogInterface.dismiss();
                // Only tracks still marked 2 are deleted. Since every track was marked when the
                // dialog opened, this normally deletes all of them.
                for (int j = 0; j < tracks.size(); j++) {
                    Track track = tracks.get(j);
                    if (track.selectionState == 2) {
                        onTrackDeleted(tracks.get(j));
                    }
                }
                // The list is reloaded only after the loop finishes, so tracks is not replaced
                // while it is being iterated.
                loadTracks();
                // The header's selected count is reset by setting its text directly to "0".
                header.selectedCountView.setText("0");
                recyclerView.getAdapter().notifyDataSetChanged();
            });
            builder.show();
        });

        // Set once from the current list size when the view is created.
        setHeaderTitle(getString(R.string.common_tracks, tracks.size()));
    }

    @Override
    protected void openAddToPlaylist(Track track) {
        Intent intent = new Intent(getContext(), AddToPlaylistActivity.class);
        intent.putExtra("PARAM_TRACK", track);
        startActivityForResult(intent, 1509);
    }

    @Override
    protected void onTrackDeleted(Track track) {
        String[] selectionArgs = new String[]{String.valueOf(track.objectId)};
        // Every row with this objectId is removed, so repeated history entries for the same track
        // disappear together. Later calls in a delete-all loop for the same id then match nothing.
        DatabaseManager.getInstance().delete("Table_Histories", "objectId = ?", selectionArgs);
    }

    @Override
    protected void downloadTrack(Track track) {
        // Hands the track to the shared DownloadManager instance.
        DownloadManager.getInstance().download(track);
    }

    /**
     * Includes createdAt so the query's sort column is also returned with each row.
     */
    private String getColumns() {
        StringBuilder builder = new StringBuilder();
        builder.append("objectId").append(",")
                .append("title").append(",")
                .append("author").append(",")
                .append("thumb").append(",")
                .append("createdAt").append(",")
                .append("link_play");
        return builder.toString();
    }

    @Override
    protected int getOptionSheetLayout() {
        // Supplies the history-specific option sheet layout.
        return R.layout.sheet_history_track_option;
    }
}
