/*
 * Bottom sheet that offers rename and delete for one playlist, identified by its list position.
 * newInstance stores the position in the arguments bundle, and ButterKnife.bind in onCreateView
 * attaches the click views. Each click handler reports that position to the listener set through
 * setListener and then dismisses the sheet.
 */
package com.gartadex.app.djmix.vip.sheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Optional;
import butterknife.Unbinder;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.music.app.dj.nonstop.R;

public class PlaylistOptionSheet extends BottomSheetDialogFragment {
    private PlaylistOptionListener listener;
    private Unbinder unbinder;

    public interface PlaylistOptionListener {
        void onRename(int position);

        void onDelete(int position);
    }

    /**
     * Precondition for getPosition: the sheet must be built here so that its arguments hold the
     * key pos.
     */
    public static PlaylistOptionSheet newInstance(int position) {
        Bundle bundle = new Bundle();
        PlaylistOptionSheet playlistOptionSheet = new PlaylistOptionSheet();
        bundle.putInt("pos", position);
        playlistOptionSheet.setArguments(bundle);
        return playlistOptionSheet;
    }

    private int getPosition() {
        return getArguments().getInt("pos");
    }

    @Optional
    public void clickedRename() {
        if (listener != null) {
            listener.onRename(getPosition());
        }
        dismiss();
    }

    @Optional
    public void clickedDelete() {
        if (listener != null) {
            listener.onDelete(getPosition());
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_playlist_option, container, false);
        this.unbinder = ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Releases the bindings made in onCreateView; a second unbind without a new bind throws.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.unbinder.unbind();
    }

    /**
     * The listener is held only in this field, not in the arguments, so a recreated sheet has none
     * until this is called again.
     */
    public void setListener(PlaylistOptionListener listener) {
        this.listener = listener;
    }
}
