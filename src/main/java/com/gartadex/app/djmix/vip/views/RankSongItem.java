/*
 * Shows one ranked song and starts playing it when tapped. bindData turns a JSON object into a
 * Track, loads its large thumbnail with Glide, and fills in the title and a category name resolved
 * from the track's category id. A tap on the thumbnail or the play icon posts a CHOOSE_START_PLAY
 * PlayerCommand on the default EventBus, with a one-track playlist, for whatever subscriber
 * handles playback.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.music.app.dj.nonstop.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class RankSongItem extends RelativeLayout implements View.OnClickListener {
    private ImageView thumbView;
    private ImageView playView;
    private TextView titleView;
    private TextView categoryView;
    /**
     * Written by bindData and read by onClick. Before bindData runs it is null, and that null is
     * what a click posts.
     */
    private Track track;

    public RankSongItem(Context context) {
        super(context);
        inflateLayout();
    }

    public RankSongItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public RankSongItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    protected void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.include_rank_song, this, true);
        findViews();
    }

    protected void findViews() {
        thumbView = findViewById(R.id.imgThumb);
        playView = findViewById(R.id.imgPlay);
        titleView = findViewById(R.id.tvTitle);
        categoryView = findViewById(R.id.tvCategory);
        // Both images share this view as their listener, so either tap goes through the same
        // onClick.
        thumbView.setOnClickListener(this);
        playView.setOnClickListener(this);
    }

    public void bindData(JSONObject data) throws JSONException {
        // Each call replaces the previous track, so a reused item plays whatever was bound last.
        track = new Track(data);
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.mipmap.demo_rank_song_bg)
                .error(R.mipmap.demo_rank_song_bg);
        // The same mipmap serves as placeholder and error image, so a failed load looks the same
        // as one still in progress.
        Glide.with(App.getInstance()).load(track.bigThumb).apply(options).into(thumbView);
        titleView.setText(track.title);
        categoryView.setText(AppUtils.getCategoryName(getContext(), track.cateId));
    }

    @Override
    public void onClick(View v) {
        // The playlist holds only this track, so the command starts playback with a single-item
        // queue.
        ArrayList<Track> tracks = new ArrayList<>();
        tracks.add(track);
        PlayerCommand command = new PlayerCommand(track, PlayerCommand.CommandType.CHOOSE_START_PLAY);
        command.playlist = tracks;
        EventBus.getDefault().post(command);
    }
}
