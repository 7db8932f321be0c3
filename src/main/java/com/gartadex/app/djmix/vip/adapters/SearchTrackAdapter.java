/*
 * Shows search results as rows with a title, an author and a thumbnail. Tapping a row posts a
 * CHOOSE_START_PLAY command on the default EventBus. The result list is held by reference, so the
 * caller can change its contents and then refresh the adapter. Each tap plays only the chosen
 * track.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.music.app.dj.nonstop.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SearchTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Track> tracks;
    private Context context;

    public SearchTrackAdapter(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.row_search_view, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchViewHolder) {
            SearchViewHolder searchViewHolder = (SearchViewHolder) holder;
            Track track = tracks.get(position);
            searchViewHolder.titleView.setText(track.title);
            // An empty or null author shows the common_unknown string instead.
            searchViewHolder.authorView.setText(TextUtils.isEmpty(track.author) ? context.getResources().getString(R.string.common_unknown) : track.author);

            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.color.ad_native_chart)
                    .error(R.color.ad_native_chart);
            // Glide is tied to the application object rather than the row's activity. While the
            // image loads, or if track.thumb fails to load, the ad_native_chart color fills the
            // image.
            Glide.with(App.getInstance()).load(track.thumb).apply(options).into(searchViewHolder.thumbView);

            searchViewHolder.itemView.setOnClickListener(view -> {
                // The click may arrive after the list has shrunk since this row was bound, so the
                // captured position is checked against the current size before use.
                if (tracks != null && position < tracks.size()) {
                    PlayerCommand command = new PlayerCommand(tracks.get(position), PlayerCommand.CommandType.CHOOSE_START_PLAY);
                    // A one-element playlist, so playback starts with just this track.
                    ArrayList<Track> trackList = new ArrayList<>();
                    trackList.add(tracks.get(position));
                    command.playlist = trackList;
                    EventBus.getDefault().post(command);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    class SearchViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView titleView;
        public ImageView thumbView;
        public TextView authorView;

        public SearchViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.titleView = this.itemView.findViewById(R.id.tvTitle);
            this.authorView = this.itemView.findViewById(R.id.tvAuthor);
            this.thumbView = this.itemView.findViewById(R.id.imgThumb);
        }
    }
}
