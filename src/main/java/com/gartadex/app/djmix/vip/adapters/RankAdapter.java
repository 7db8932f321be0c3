/*
 * Lists ranked tracks with their 1-based place, author and a medal image for the first three
 * places. A row click posts CHOOSE_START_PLAY on the default EventBus with a playlist holding only
 * the tapped track, so the rest of the ranking is not queued. onCreateViewHolder chooses the row
 * layout from the view type, which getItemViewType reports as 1 for every row.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.music.app.dj.nonstop.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class RankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept by reference from the constructor, not copied.
     */
    private ArrayList<Track> tracks;
    private Context context;

    public RankAdapter(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cached from the first parent and reused in onBindViewHolder for string lookups.
        if (context == null) {
            context = parent.getContext();
        }
        if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.ad_native_banner, parent, false);
            return new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.row_online_playlist_tracks_adapter, parent, false);
            return new RankViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdViewHolder) {
            holder.itemView.setVisibility(View.VISIBLE);
        } else if (holder instanceof RankViewHolder) {
            RankViewHolder rankViewHolder = (RankViewHolder) holder;
            Track track = tracks.get(position);
            rankViewHolder.titleView.setText(track.title);
            // An empty or null author falls back to the common_unknown string.
            rankViewHolder.authorView.setText(TextUtils.isEmpty(track.author) ? context.getResources().getString(R.string.common_unknown) : track.author);
            // Display order is 1-based, so position 0 shows "1".
            rankViewHolder.orderView.setText((position + 1) + "");

            // Every branch sets visibility because a recycled holder may still carry a medal from
            // an earlier position. Positions 0, 1 and 2 get images 1, 2 and 3.
            if (position == 0) {
                rankViewHolder.orderImage.setVisibility(View.VISIBLE);
                rankViewHolder.orderImage.setImageResource(R.mipmap.mix_ic_rank_detail_1);
            } else if (position == 1) {
                rankViewHolder.orderImage.setVisibility(View.VISIBLE);
                rankViewHolder.orderImage.setImageResource(R.mipmap.mix_ic_rank_detail_2);
            } else if (position == 2) {
                rankViewHolder.orderImage.setVisibility(View.VISIBLE);
                rankViewHolder.orderImage.setImageResource(R.mipmap.mix_ic_rank_detail_3);
            } else {
                // INVISIBLE rather than GONE keeps the image's space, so rows from place 4 on keep
                // the same layout as the top three.
                rankViewHolder.orderImage.setVisibility(View.INVISIBLE);
            }

            rankViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayerCommand command = new PlayerCommand(tracks.get(position), PlayerCommand.CommandType.CHOOSE_START_PLAY);
                    // A fresh one-element list, so playback starts with only this track.
                    ArrayList<Track> trackList = new ArrayList<>();
                    trackList.add(tracks.get(position));
                    command.playlist = trackList;
                    EventBus.getDefault().post(command);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Always 1, which selects the track row layout in onCreateViewHolder.
        return 1;
    }

    class RankViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView titleView;
        public ImageView orderImage;
        public TextView authorView;
        public TextView orderView;

        public RankViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.titleView = this.itemView.findViewById(R.id.tvTitle);
            this.authorView = this.itemView.findViewById(R.id.tvAuthor);
            this.orderImage = this.itemView.findViewById(R.id.imgOrder);
            this.orderView = this.itemView.findViewById(R.id.tvOrder);
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }
}
