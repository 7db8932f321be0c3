/*
 * Shows track rows with a thumbnail and formatted play, favorite and download counts, and carries
 * out the actions offered for a track. Tapping a row posts CHOOSE_START_PLAY on the default
 * EventBus with a one-track playlist. The option button opens a TrackOptionSheet whose listener
 * routes the favorite, playlist, queue and download actions to this adapter's private helpers.
 * Those helpers use context, which is set when the first row is created, so it is already set by
 * the time a sheet opens from a bound row. Favoriting writes the local database first and, for a
 * signed-in user, also saves a sync record and starts SyncService.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.download.DownloadManager;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.sheet.TrackOptionSheet;
import com.music.app.dj.nonstop.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Track> tracks;
    private Context context;
    /**
     * Built once in the constructor and shared by every sheet this adapter opens; onPlay and
     * onDelete do nothing here.
     */
    private TrackOptionSheet.TrackOptionListener optionSheetListener;

    public TrackAdapter(ArrayList<Track> tracks) {
        this.tracks = tracks;
        optionSheetListener = new TrackOptionSheet.TrackOptionListener() {
            @Override
            public void onAddToFavorites(Track item) {
                addToFavorite(item);
            }

            @Override
            public void onAddToPlaylist(Track item) {
                openAddToPlaylist(item);
            }

            @Override
            public void onAddToPlaying(Track item) {
                queueTrack(item);
            }

            @Override
            public void onPlay(Track track) {
            }

            @Override
            public void onDownload(Track item) {
                downloadTrack(item);
            }

            @Override
            public void onDelete(Track item) {
            }
        };
    }

    private void addToFavorite(Track track) {

        // A row with the same objectId in Table_Favorites counts as a duplicate, so a second add
        // only shows a toast and reports nothing.
        boolean isExisted = DatabaseManager.getInstance()
                .countRows("Table_Favorites", "objectId = ?", new String[]{track.objectId}) > 0;

        if (isExisted) {
            AppUtils.showToast(context, R.string.msg_track_already_in_favorite);
            return;
        }

        // This is reported before the insert, so the "love" report is sent even if the insert then
        // fails.
        AppUtils.reportPlayback(context, track, "love");
        long id = DatabaseManager.getInstance().insert("Table_Favorites", track.toContentValues());
        // insert returns the new row id; a value of zero or less counts as a failure.
        if (id > 0) {
            AppUtils.showToast(context, R.string.msg_add_track_to_favorite_success);

            // CREATE SYNC
            if (!TextUtils.isEmpty(Prefs.getUserId())) {
                // Runs only for a signed-in user. The JSON payload, for example
                // {"user_id":"u1","song_id":"t9"}, is stored as a pending create record that
                // points at the new favorites row id.
                try {
                    JSONObject syncData = new JSONObject();
                    syncData.put("user_id", Prefs.getUserId());
                    syncData.put("song_id", track.objectId);

                    SyncRecord record = new SyncRecord("sync_type_favorite", "sync_action_create",
                            "sync_status_pending", syncData.toString(), "Table_Favorites", id);
                    // SyncService is started only when the record saves with a positive id;
                    // otherwise the favorite stays in the local table with no service started.
                    long insertId = record.save();
                    if (insertId > 0) {
                        if (context != null) {
                            Intent intent = new Intent(context, SyncService.class);
                            context.startService(intent);
                        }
                    }
                } catch (JSONException e) {
                }
            }

        } else {
            AppUtils.showToast(context, R.string.msg_add_track_to_favorite_failed);
        }
    }

    private void downloadTrack(Track track) {
        // Downloads follow the same duplicate rule as favorites: an existing Table_Download row
        // with this objectId stops the download with a toast.
        boolean isExisted = DatabaseManager.getInstance().countRows("Table_Download",
                "objectId=?", new String[]{track.objectId}) > 0;

        if (isExisted) {
            // Uses the application object, so this toast does not depend on context having been
            // set.
            AppUtils.showToast(App.getInstance(), R.string.msg_download_exist);
            return;
        }

        DownloadManager.getInstance().download(track);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.row_track_view, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TrackViewHolder) {
            // An empty list makes bind return without touching the holder.
            if (tracks.size() <= 0) {
                return;
            }
            TrackViewHolder viewHolder = (TrackViewHolder) holder;
            Track track = tracks.get(position);
            viewHolder.titleView.setText(track.title);

            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.color.ad_native_chart)
                    .error(R.color.ad_native_chart);
            // Unlike the application-bound load in SearchTrackAdapter, this load is tied to
            // context, the activity that created the rows.
            Glide.with(context).load(track.thumb).apply(options).into(viewHolder.thumbView);

            viewHolder.playCountView.setText(AppUtils.formatCount(track.playTime));
            viewHolder.favoriteCountView.setText(AppUtils.formatCount(track.love));
            viewHolder.downloadCountView.setText(AppUtils.formatCount(track.downloadTime));

            viewHolder.optionButton.setOnClickListener(v -> {
                // The sheet needs a FragmentManager, so with any other kind of context the button
                // does nothing.
                if (context instanceof FragmentActivity) {
                    FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                    // Uses the track captured at bind time, rather than reading the list again at
                    // click time.
                    TrackOptionSheet sheet = TrackOptionSheet.newInstance(track, R.layout.sheet_track_option);
                    sheet.setListener(optionSheetListener);
                    sheet.show(fm, "trackOptionSheet");
                }
            });

            viewHolder.itemView.setOnClickListener(v -> {
                // Reads the list at click time using the bind-time position and wraps that one
                // track in a new list.
                PlayerCommand command = new PlayerCommand(tracks.get(position), PlayerCommand.CommandType.CHOOSE_START_PLAY);
                ArrayList<Track> trackList = new ArrayList<>();
                trackList.add(tracks.get(position));
                command.playlist = trackList;
                EventBus.getDefault().post(command);
            });
        }

    }

    protected void queueTrack(Track track) {
        // Posted without a playlist; only the track and the CHOOSE_ADD_TRACK type go with it.
        PlayerCommand command = new PlayerCommand(track, PlayerCommand.CommandType.CHOOSE_ADD_TRACK);
        EventBus.getDefault().post(command);
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    private void openAddToPlaylist(Track track) {
        Intent intent = new Intent(context, AddToPlaylistActivity.class);
        // The track travels as an intent extra under "PARAM_TRACK", which requires Track to be
        // Serializable or Parcelable.
        intent.putExtra("PARAM_TRACK", track);
        // From MainActivity the screen is started for a result with request code 1509, which
        // MainActivity's result handling must match. From any other context it is started without
        // a result.
        if (context instanceof MainActivity) {
            ((MainActivity) context).startActivityForResult(intent, 1509);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Static, so a holder keeps no reference to an adapter and code outside this class can create
     * one.
     */
    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView titleView;
        public TextView playCountView;
        public TextView favoriteCountView;
        public TextView downloadCountView;
        public ImageView thumbView;
        public ImageView optionButton;

        public TrackViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.thumbView = this.itemView.findViewById(R.id.imgThumb);
            this.titleView = this.itemView.findViewById(R.id.tvTitle);
            this.optionButton = this.itemView.findViewById(R.id.imgOption);
            this.playCountView = this.itemView.findViewById(R.id.tvInfoPlay);
            this.downloadCountView = this.itemView.findViewById(R.id.tvInfoDownload);
            this.favoriteCountView = this.itemView.findViewById(R.id.tvInfoFavorite);
        }
    }
}
