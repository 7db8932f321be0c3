/*
 * Shows the current play queue in a sheet and turns row taps into player commands posted on the
 * default EventBus. The list passed to the constructor is kept by reference, so changes made here
 * and by the caller act on the same object. currentTrack, matched by objectId, decides which row
 * is highlighted and has no delete button. Deleting a row posts CHOOSE_REMOVE_ONE_TRACK with its
 * index and then drops it locally; tapping a row posts CHOOSE_START_PLAY with the whole list.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.music.app.dj.nonstop.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class PlayingSheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Track> tracks;
    private Context context;
    /**
     * Set from outside and compared by objectId, so a different Track object with the same id
     * still counts as current.
     */
    public Track currentTrack;

    public PlayingSheetAdapter(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.row_playing_sheet, parent, false);
        return new PlayingViewHolder(view);
    }

    public Track getTrack(int position) {
        return tracks.get(position);
    }

    public void removeTrack(int index) {
        // Indexes at or past the end are ignored instead of throwing.
        if (index >= tracks.size()) {
            return;
        }
        tracks.remove(index);
        notifyDataSetChanged();
    }

    public void removeOthers() {
        ArrayList<Track> removeList = new ArrayList<>();
        for (Track track : tracks) {
            // currentTrack is dereferenced for every track, so it must be set before this is
            // called. Every track sharing its objectId is kept, including duplicates.
            if (!track.objectId.equals(currentTrack.objectId)) {
                removeList.add(track);
            }
        }
        tracks.removeAll(removeList);
        notifyDataSetChanged();
    }

    /**
     * Clears and refills the same list object, so outside holders of that list see the new
     * contents. Passing this adapter's own list would empty it before addAll. No change
     * notification is sent, so the caller must refresh the view.
     */
    public void setTracks(ArrayList<Track> tracks) {
        this.tracks.clear();
        this.tracks.addAll(tracks);
    }

    public void addTrack(Track track) {
        // Sends no change notification; callers refresh the view themselves.
        tracks.add(track);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PlayingViewHolder) {
            PlayingViewHolder playingViewHolder = (PlayingViewHolder) holder;
            Track track = tracks.get(position);
            playingViewHolder.titleView.setText(track.title);

            if (currentTrack != null && currentTrack.objectId.equals(tracks.get(position).objectId)) {
                playingViewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.tv_cate_selected));
                // The playing track's delete button is INVISIBLE, which keeps its layout space
                // while blocking its removal.
                playingViewHolder.deleteButton.setVisibility(View.INVISIBLE);
            } else {
                playingViewHolder.titleView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                playingViewHolder.deleteButton.setVisibility(View.VISIBLE);
            }

            playingViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayerCommand command = new PlayerCommand(PlayerCommand.CommandType.CHOOSE_REMOVE_ONE_TRACK);
                    // position is the index captured when this row was bound. removeTrack then
                    // drops that index here and rebinds every row.
                    command.trackIndex = position;
                    EventBus.getDefault().post(command);
                    removeTrack(position);
                }
            });

            // Only the first row hides its divider.
            if (position == 0) {
                playingViewHolder.divider.setVisibility(View.INVISIBLE);
            } else {
                playingViewHolder.divider.setVisibility(View.VISIBLE);
            }

            playingViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayerCommand command = new PlayerCommand(tracks.get(position), PlayerCommand.CommandType.CHOOSE_START_PLAY);
                    // The adapter's own list object is passed, not a copy.
                    command.playlist = tracks;
                    EventBus.getDefault().post(command);
                    // Redraws all rows; the highlight moves only once currentTrack is reassigned
                    // from outside.
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    class PlayingViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView titleView;
        public ImageView deleteButton;
        public View divider;

        public PlayingViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.titleView = this.itemView.findViewById(R.id.tvTitle);
            this.deleteButton = this.itemView.findViewById(R.id.btnDeleteOne);
            this.divider = this.itemView.findViewById(R.id.divider);
        }
    }
}
