/*
 * Connects the playlist option sheet's rename and delete views to its click handlers and undoes
 * that on unbind. Both views are looked up without being required, so a layout may lack either
 * one. unbind may run once; a second call throws because target is already null.
 */
package com.gartadex.app.djmix.vip.sheet;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.music.app.dj.nonstop.R;

public class PlaylistOptionSheet_ViewBinding implements Unbinder {
    private PlaylistOptionSheet target;
    private View renameView;
    private View deleteView;

    public PlaylistOptionSheet_ViewBinding(final PlaylistOptionSheet playlistOptionSheet, View view) {
        this.target = playlistOptionSheet;
        renameView = view.findViewById(R.id.action_rename);
        if (renameView != null) {
            // DebouncingOnClickListener ignores rapid repeat clicks, so one tap does not report
            // the action twice.
            renameView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    playlistOptionSheet.clickedRename();
                }
            });
        }
        deleteView = view.findViewById(R.id.action_delete);
        if (deleteView != null) {
            deleteView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    playlistOptionSheet.clickedDelete();
                }
            });
        }
    }

    @Override
    public void unbind() {
        // target doubles as the bound flag: non-null means the listeners are still attached.
        if (this.target != null) {
            this.target = null;
            if (renameView != null) {
                renameView.setOnClickListener(null);
                this.renameView = null;
            }
            if (deleteView != null) {
                deleteView.setOnClickListener(null);
                this.deleteView = null;
            }
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
