/*
 * Bottom sheet of actions for one track: play, download, add to favorites, add to the now-playing
 * list, add to a playlist, delete, and open an editor. newInstance puts the track and a layout
 * resource id in the arguments, so each caller picks which layout, and thus which action views,
 * appear. onCreateView inflates that layout and binds it, and onViewCreated fills the header with
 * the track's thumbnail, title and author. Apart from the editor action, which only dismisses,
 * each click handler passes the track to the listener when one is set and then dismisses the
 * sheet.
 */
package com.gartadex.app.djmix.vip.sheet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Optional;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gartadex.app.djmix.vip.models.Track;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.music.app.dj.nonstop.R;

public class TrackOptionSheet extends BottomSheetDialogFragment {
    /**
     * These three views are assigned by ButterKnife.bind and cleared on unbind; every layout
     * passed to newInstance must contain them, since they are required while the action views are
     * optional.
     */
    TextView mTvAuthor;
    ImageView mImgThumb;
    TextView mTvTitle;
    private Unbinder unbinder;
    private TrackOptionListener listener;

    public interface TrackOptionListener {
        void onAddToFavorites(Track track);

        void onAddToPlaying(Track track);

        void onAddToPlaylist(Track track);

        void onDelete(Track track);

        void onDownload(Track track);

        void onPlay(Track track);
    }

    /**
     * resId must name a layout; the arguments bundle keeps both values when the fragment is
     * recreated.
     */
    public static TrackOptionSheet newInstance(Track track, int resId) {
        Bundle bundle = new Bundle();
        TrackOptionSheet trackOptionSheet = new TrackOptionSheet();
        bundle.putParcelable("track", track);
        bundle.putInt("resID", resId);
        trackOptionSheet.setArguments(bundle);
        return trackOptionSheet;
    }

    private int getResId() {
        return getArguments().getInt("resID");
    }

    private Track getTrack() {
        return getArguments().getParcelable("track");
    }

    @Optional
    public void clickedDelete() {
        getTrack().selectionState = 2;
        if (listener != null) {
            listener.onDelete(getTrack());
        }
        dismiss();
    }

    /**
     * The editor action has no listener callback; it only closes the sheet.
     */
    @Optional
    public void clickedEditor() {
        dismiss();
    }

    @Optional
    public void clickedAddToFavorites() {
        if (listener != null) {
            listener.onAddToFavorites(getTrack());
        }
        dismiss();
    }

    @Optional
    public void clickedAddToPlaying() {
        if (listener != null) {
            listener.onAddToPlaying(getTrack());
        }
        dismiss();
    }

    @Optional
    public void clickedAddToPlaylist() {
        if (listener != null) {
            listener.onAddToPlaylist(getTrack());
        }
        dismiss();
    }

    @Optional
    public void clickedDownload() {
        if (listener != null) {
            listener.onDownload(getTrack());
        }
        dismiss();
    }

    @Optional
    public void clickedPlay() {
        if (listener != null) {
            listener.onPlay(getTrack());
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getResId(), container, false);
        this.unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.unbinder.unbind();
    }

    /**
     * Runs after binding in onCreateView, so the three header views are set. The thumbnail is
     * center-cropped, with the same color shown while loading and when loading fails; an empty or
     * null author shows the common_unknown string instead.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RequestOptions options = new RequestOptions();
        options.centerCrop();
        options.placeholder(R.color.ad_native_chart);
        options.error(R.color.ad_native_chart);
        Glide.with(getContext()).load(getTrack().thumb).apply(options).into(mImgThumb);
        this.mTvTitle.setText(getTrack().title);
        this.mTvAuthor.setText(TextUtils.isEmpty(getTrack().author) ? getResources().getString(R.string.common_unknown) : getTrack().author);
    }

    /**
     * Held only in this field, so after the sheet is recreated, clicks reach no listener until
     * this is set again; the sheet still dismisses.
     */
    public void setListener(TrackOptionListener listener) {
        this.listener = listener;
    }
}
