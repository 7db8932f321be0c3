/*
 * Binds a TrackOptionSheet's views. The constructor assigns the three required header views to the
 * sheet's fields, then attaches a debounced click listener to each of the seven action views the
 * inflated layout contains, each calling the matching click method on the sheet. unbind reverses
 * every step, clearing the sheet's fields and the listeners, and may run only once per binding.
 */
package com.gartadex.app.djmix.vip.sheet;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.music.app.dj.nonstop.R;

public class TrackOptionSheet_ViewBinding implements Unbinder {
    /**
     * Non-null while bound; unbind sets it to null and uses that to detect a second call.
     */
    private TrackOptionSheet target;
    /**
     * Each action view is kept so unbind can remove its listener; it stays null when the layout
     * lacks that view.
     */
    private View playView;
    private View downloadView;
    private View favoriteView;
    private View addToPlayingView;
    private View addToPlaylistView;
    private View deleteView;
    private View editorView;

    public TrackOptionSheet_ViewBinding(final TrackOptionSheet trackOptionSheet, View view) {
        this.target = trackOptionSheet;
        // findRequiredViewAsType throws when the id is missing or the view is not of the given
        // type, naming the quoted field in its message, so the header is mandatory in every layout
        // the sheet inflates.
        trackOptionSheet.mImgThumb = Utils.findRequiredViewAsType(view, R.id.imgThumb, "field 'mImgThumb'", ImageView.class);
        trackOptionSheet.mTvTitle = Utils.findRequiredViewAsType(view, R.id.tvTitle, "field 'mTvTitle'", TextView.class);
        trackOptionSheet.mTvAuthor = Utils.findRequiredViewAsType(view, R.id.tvAuthor, "field 'mTvAuthor'", TextView.class);
        // Action views use plain findViewById, so a null result just leaves that action without a
        // handler, which matches the @Optional markers on the sheet's click methods.
        playView = view.findViewById(R.id.action_play);
        if (playView != null) {
            // DebouncingOnClickListener ignores rapid repeat clicks, so one tap triggers
            // clickedPlay once; the same holds for each action below.
            playView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedPlay();
                }
            });
        }
        downloadView = view.findViewById(R.id.action_download);
        if (downloadView != null) {
            downloadView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedDownload();
                }
            });
        }
        favoriteView = view.findViewById(R.id.action_favorite);
        if (favoriteView != null) {
            favoriteView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedAddToFavorites();
                }
            });
        }
        addToPlayingView = view.findViewById(R.id.action_add_to_playing);
        if (addToPlayingView != null) {
            addToPlayingView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedAddToPlaying();
                }
            });
        }
        addToPlaylistView = view.findViewById(R.id.action_add_to_playlist);
        if (addToPlaylistView != null) {
            addToPlaylistView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedAddToPlaylist();
                }
            });
        }
        // action_delete calls clickedDelete, which sets the track's selectionState to 2 before onDelete is
        // called.
        deleteView = view.findViewById(R.id.action_delete);
        if (deleteView != null) {
            deleteView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedDelete();
                }
            });
        }
        editorView = view.findViewById(R.id.action_editor);
        if (editorView != null) {
            editorView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    trackOptionSheet.clickedEditor();
                }
            });
        }
    }

    @Override
    public void unbind() {
        // The target is read into a local before the field is cleared, so its view fields can
        // still be nulled afterwards.
        TrackOptionSheet trackOptionSheet = this.target;
        if (trackOptionSheet != null) {
            this.target = null;
            // Nulling the header fields drops the sheet's references to views of the destroyed
            // layout; the next bind assigns them again.
            trackOptionSheet.mImgThumb = null;
            trackOptionSheet.mTvTitle = null;
            trackOptionSheet.mTvAuthor = null;
            // Listeners are removed only for the action views that were found at bind time.
            if (playView != null) {
                playView.setOnClickListener(null);
                this.playView = null;
            }
            if (downloadView != null) {
                downloadView.setOnClickListener(null);
                this.downloadView = null;
            }
            if (favoriteView != null) {
                favoriteView.setOnClickListener(null);
                this.favoriteView = null;
            }
            if (addToPlayingView != null) {
                addToPlayingView.setOnClickListener(null);
                this.addToPlayingView = null;
            }
            if (addToPlaylistView != null) {
                addToPlaylistView.setOnClickListener(null);
                this.addToPlaylistView = null;
            }
            if (deleteView != null) {
                deleteView.setOnClickListener(null);
                this.deleteView = null;
            }
            if (editorView != null) {
                editorView.setOnClickListener(null);
                this.editorView = null;
            }
            return;
        }
        // Reached on a second unbind of the same binding; the sheet's onDestroyView calls unbind
        // once for each onCreateView.
        throw new IllegalStateException("Bindings already cleared.");
    }
}
