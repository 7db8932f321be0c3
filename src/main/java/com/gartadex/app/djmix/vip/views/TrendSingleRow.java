/*
 * Builds one row of the trending list in code and fills it from a playlist's JSON. The constructor
 * inflates row_trend_single into this layout and keeps its three child views. bind parses the
 * JSON, starts loading the thumb, and sets the title and the formatted track count.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.music.app.dj.nonstop.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One trending playlist row: thumb, title and track count. bind keeps the parsed playlist in
 * playlistInfo for the row's click.
 */
public class TrendSingleRow extends RelativeLayout {
    public PlaylistOnline playlistInfo;
    private ImageView thumbView;
    private TextView titleView;
    private TextView countView;

    public TrendSingleRow(Context context) {
        super(context);
        // Built in code, so the row gets its full width here rather than from a layout file.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.row_trend_single, this, true);
        thumbView = findViewById(R.id.imgThumb);
        titleView = findViewById(R.id.tvTitle);
        countView = findViewById(R.id.tvPlaylistCount);
    }

    public void bind(JSONObject json) throws JSONException {
        // Parsing comes first, so malformed JSON throws before any view changes, and playlistInfo
        // keeps its previous value.
        playlistInfo = new PlaylistOnline(json, getContext());
        // The same default cover shows while loading and when the load fails. centerCrop fills the
        // thumb view without distorting the image.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.mipmap.mix_cover_default_empty)
                .error(R.mipmap.mix_cover_default_empty);
        // The load targets thumbView, so a later bind on this row starts a new request for the
        // same view.
        Glide.with(App.getInstance()).load(playlistInfo.thumb).apply(options).into(thumbView);
        titleView.setText(playlistInfo.title);
        // The count fills the format argument of common_tracks.
        countView.setText(getResources().getString(R.string.common_tracks, playlistInfo.count));
    }
}
