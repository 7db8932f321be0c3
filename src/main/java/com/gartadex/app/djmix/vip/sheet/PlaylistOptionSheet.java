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

/**
 * Action sheet for one playlist, identified by its list position held in the fragment arguments.
 */
public class PlaylistOptionSheet extends BottomSheetDialogFragment {
    private PlaylistOptionListener listener;
    private Unbinder unbinder;

    public interface PlaylistOptionListener {
        void onAddToPlaylist(int i);

        void onDelete(int i);
    }

    /**
     * The position is kept in the arguments, which the fragment restores after recreation. The
     * listener is a plain field and must be set again.
     */
    public static PlaylistOptionSheet newInstance(int i) {
        Bundle bundle = new Bundle();
        PlaylistOptionSheet playlistOptionSheet = new PlaylistOptionSheet();
        bundle.putInt("pos", i);
        playlistOptionSheet.setArguments(bundle);
        return playlistOptionSheet;
    }

    private int getPosition() {
        return getArguments().getInt("pos");
    }

    /**
     * Wired to the action_rename view by the binding class. If no listener is set, the sheet still
     * dismisses.
     */
    @Optional
    public void clickedAddToPlaylist() {
        PlaylistOptionListener playlistOptionListener = this.listener;
        if (playlistOptionListener != null) {
            playlistOptionListener.onAddToPlaylist(getPosition());
        }
        dismiss();
    }

    @Optional
    public void clickedDelete() {
        PlaylistOptionListener playlistOptionListener = this.listener;
        if (playlistOptionListener != null) {
            playlistOptionListener.onDelete(getPosition());
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.sheet_playlist_option, viewGroup, false);
        this.unbinder = ButterKnife.bind(this, inflate);
        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind throws IllegalStateException if the bindings were already cleared.
        this.unbinder.unbind();
    }

    public void setListener(PlaylistOptionListener playlistOptionListener) {
        this.listener = playlistOptionListener;
    }
}
