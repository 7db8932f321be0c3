package com.gartadex.app.djmix.vip.sheet;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.music.app.dj.nonstop.R;

/**
 * Binds the thumbnail, title and author fields, plus up to seven optional action views. Which
 * action views exist depends on the layout resId the sheet inflated.
 */
public class TrackOptionSheet_ViewBinding implements Unbinder {
    private TrackOptionSheet target;
    private View playView;
    private View downloadView;
    private View favoriteView;
    private View addToPlayingView;
    private View addToPlaylistView;
    private View deleteView;
    private View editorView;

    public TrackOptionSheet_ViewBinding(final TrackOptionSheet trackOptionSheet, View view) {
        this.target = trackOptionSheet;
        trackOptionSheet.mImgThumb = Utils.findRequiredViewAsType(view, R.id.imgThumb, "field 'mImgThumb'", ImageView.class);
        trackOptionSheet.mTvTitle = Utils.findRequiredViewAsType(view, R.id.tvTitle, "field 'mTvTitle'", TextView.class);
        trackOptionSheet.mTvAuthor = Utils.findRequiredViewAsType(view, R.id.tvAuthor, "field 'mTvAuthor'", TextView.class);
        // Each action view that is found is kept in a field so unbind can remove its listener.
        // Views missing from the layout stay null and unbind skips them.
        View findViewById = view.findViewById(R.id.action_play);
        if (findViewById != null) {
            this.playView = findViewById;
            findViewById.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedPlay();
                }
            });
        }
        View findViewById2 = view.findViewById(R.id.action_download);
        if (findViewById2 != null) {
            this.downloadView = findViewById2;
            findViewById2.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedDownload();
                }
            });
        }
        View findViewById3 = view.findViewById(R.id.action_favorite);
        if (findViewById3 != null) {
            this.favoriteView = findViewById3;
            findViewById3.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedAddToFavorites();
                }
            });
        }
        View findViewById4 = view.findViewById(R.id.action_add_to_playing);
        if (findViewById4 != null) {
            this.addToPlayingView = findViewById4;
            findViewById4.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedAddToPlaying();
                }
            });
        }
        View findViewById5 = view.findViewById(R.id.action_add_to_playlist);
        if (findViewById5 != null) {
            this.addToPlaylistView = findViewById5;
            findViewById5.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedAddToPlaylist();
                }
            });
        }
        // action_delete calls clickedDelete, which sets the track's rank to 2 before onDelete is
        // called.
        View findViewById6 = view.findViewById(R.id.action_delete);
        if (findViewById6 != null) {
            this.deleteView = findViewById6;
            findViewById6.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedDelete();
                }
            });
        }
        // The editor action only dismisses the sheet.
        View findViewById7 = view.findViewById(R.id.action_editor);
        if (findViewById7 != null) {
            this.editorView = findViewById7;
            findViewById7.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedEditor();
                }
            });
        }
    }

    @Override // butterknife.Unbinder
    public void unbind() {
        // Clearing target first marks the bindings as cleared, so a second call reaches the throw
        // below.
        TrackOptionSheet trackOptionSheet = this.target;
        if (trackOptionSheet != null) {
            this.target = null;
            // After unbind these fields are null, so code that touches them after onDestroyView
            // must check for that.
            trackOptionSheet.mImgThumb = null;
            trackOptionSheet.mTvTitle = null;
            trackOptionSheet.mTvAuthor = null;
            View view = this.playView;
            if (view != null) {
                view.setOnClickListener(null);
                this.playView = null;
            }
            View view2 = this.downloadView;
            if (view2 != null) {
                view2.setOnClickListener(null);
                this.downloadView = null;
            }
            View view3 = this.favoriteView;
            if (view3 != null) {
                view3.setOnClickListener(null);
                this.favoriteView = null;
            }
            View view4 = this.addToPlayingView;
            if (view4 != null) {
                view4.setOnClickListener(null);
                this.addToPlayingView = null;
            }
            View view5 = this.addToPlaylistView;
            if (view5 != null) {
                view5.setOnClickListener(null);
                this.addToPlaylistView = null;
            }
            View view6 = this.deleteView;
            if (view6 != null) {
                view6.setOnClickListener(null);
                this.deleteView = null;
            }
            View view7 = this.editorView;
            if (view7 != null) {
                view7.setOnClickListener(null);
                this.editorView = null;
                return;
            }
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
