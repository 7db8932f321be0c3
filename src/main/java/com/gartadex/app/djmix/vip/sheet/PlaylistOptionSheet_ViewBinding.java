package com.gartadex.app.djmix.vip.sheet;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.music.app.dj.nonstop.R;

/**
 * Both action views are optional: a layout without one of the ids simply leaves that action
 * unwired.
 */
public class PlaylistOptionSheet_ViewBinding implements Unbinder {
    private PlaylistOptionSheet target;
    private View renameView;
    private View deleteView;

    public PlaylistOptionSheet_ViewBinding(final PlaylistOptionSheet playlistOptionSheet, View view) {
        this.target = playlistOptionSheet;
        // action_rename triggers clickedAddToPlaylist.
        View findViewById = view.findViewById(R.id.action_rename);
        if (findViewById != null) {
            this.renameView = findViewById;
            // ButterKnife's debouncing listener ignores a click that follows another too closely.
            findViewById.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    playlistOptionSheet.clickedAddToPlaylist();
                }
            });
        }
        View findViewById2 = view.findViewById(R.id.action_delete);
        if (findViewById2 != null) {
            this.deleteView = findViewById2;
            findViewById2.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    playlistOptionSheet.clickedDelete();
                }
            });
        }
    }

    @Override // butterknife.Unbinder
    public void unbind() {
        // A null target means the bindings are already cleared, so a second call throws.
        if (this.target != null) {
            this.target = null;
            View view = this.renameView;
            if (view != null) {
                view.setOnClickListener(null);
                this.renameView = null;
            }
            View view2 = this.deleteView;
            if (view2 != null) {
                view2.setOnClickListener(null);
                this.deleteView = null;
                return;
            }
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
