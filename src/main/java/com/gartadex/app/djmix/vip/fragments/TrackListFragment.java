/*
 * Shows tracks read from a subclass Cursor and lets the user play them, delete them or act on
 * them. loadTracks rebuilds the tracks list from queryTracks, TrackAdapter binds it to rows, and
 * TrackViewHolder turns taps into playback or selection changes. Each track's selectionState, the
 * selectionMode flag and the header's selected counter change together through enterSelectionMode,
 * the row long press, the row tap, selectAll and clearSelection. Play and add-to-playing post a
 * PlayerCommand on the default EventBus. Delete goes through a confirmation dialog that hands each
 * selected track to onTrackDeleted. Subclasses must set header, recyclerView and its adapter
 * before any selection or delete call.
 */
package com.gartadex.app.djmix.vip.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.sheet.TrackOptionSheet;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;
import com.music.app.dj.nonstop.R;

import java.util.ArrayList;

/**
 * Base Track List Fragment */
public abstract class TrackListFragment extends Fragment {
    /**
     * Read without null checks by the selection methods and the row handlers; only setHeaderTitle
     * allows it to be null.
     */
    protected DynamicAddButtonHeader header;
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate and refilled in place by loadTracks, never replaced, so the adapter
     * keeps reading the same list object.
     */
    protected ArrayList<Track> tracks;

    /**
     * selectionMode and each track's selectionState change together: 0 outside selection, 1 selectable,
     * 2 selected. The header views are switched separately by setSelectionMode.
     */
    protected boolean selectionMode;

    protected abstract Cursor queryTracks();

    protected abstract int getOptionSheetLayout();

    /**
     * Posts an add-track command on the event bus. */
    protected void addToPlaying(Track track) {
        PlayerCommand command = new PlayerCommand(track, PlayerCommand.CommandType.CHOOSE_ADD_TRACK);
        org.greenrobot.eventbus.EventBus.getDefault().post(command);
    }

    /**
     * Built in onCreate and handed to every option sheet a row opens.
     */
    protected TrackOptionSheet.TrackOptionListener optionListener;

    /**
     * Leaves selection. Every selectionState goes back to 0, the only state that gets an option-sheet click
     * listener in onBindViewHolder.
     */
    protected void clearSelection() {
        selectionMode = false;
        setSelectionMode(false);
        for (int i = 0; i < tracks.size(); i++) {
            tracks.get(i).selectionState = 0;
        }
        // Every row is rebound so its icon and option listener match state 0.
        recyclerView.getAdapter().notifyDataSetChanged();
    }


    /**
     * Starts selection with nothing chosen: all states become 1 and the counter shows 0.
     */
    protected void enterSelectionMode() {
        selectionMode = true;
        setSelectionMode(true);
        header.selectedCountView.setText("0");
        for (int i = 0; i < tracks.size(); i++) {
            tracks.get(i).selectionState = 1;
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        header.updateButtons();
    }

    /**
     * Only the header views change here. The parameter shadows the field, so callers set the field
     * themselves, along with the row states.
     */
    protected void setSelectionMode(boolean selectionMode) {
        if(selectionMode) {
            header.playlistCountView.setVisibility(View.GONE);
            header.selectedCountView.setVisibility(View.VISIBLE);
            header.selectionView.setVisibility(View.GONE);
            header.setContainerVisible(View.VISIBLE);
        } else {
            header.playlistCountView.setVisibility(View.VISIBLE);
            header.selectedCountView.setVisibility(View.GONE);
            header.selectionView.setVisibility(View.VISIBLE);
            header.setContainerVisible(View.GONE);
            // Leaving selection also resets the counter background to its look for zero selected.
            header.setSelectedCountBackground(0);
        }
    }


    /**
     * Callback when a track was removed */
    protected void onTrackDeleted(Track track) {
    }

    /**
     * Hook for subclasses; empty by default. */
    protected void openAddToPlaylist(Track track) {

    }
    /**
     * Hook for subclasses; empty by default. */
    protected void downloadTrack(Track track) {

    }

    /**
     * Cancel, back or an outside tap resets only the passed track's selectionState, and that track may be
     * null. OK deletes every track in state 2 through onTrackDeleted, not just the passed one, then
     * reloads from queryTracks and leaves selection.
     */
    protected void confirmDelete(final Track track) {
        // Uses getContext(), so the fragment must be attached when this is called.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_dialog_are_you_sure);
        builder.setMessage(R.string.msg_dialog_delete_confirm);
        builder.setCancelable(true);
        // Cancel resets only the passed track; other rows, the counter and selectionMode stay as
        // they are.
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(track != null) {
                    track.selectionState = 0;
                }
                dialog.dismiss();
            }
        });
        // Covers back presses and outside taps, which setCancelable(true) allows; the Cancel
        // button is handled by the negative listener above.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(track != null) {
                    track.selectionState = 0;
                }
            }
        });
        builder.setPositiveButton(R.string.lbl_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Deletions run before loadTracks because loadTracks builds new Track objects from
                // the cursor, which would drop the selection states.
                for (int i = 0; i < tracks.size(); i++) {
                    if(tracks.get(i).selectionState == 2) {
                        onTrackDeleted(tracks.get(i));
                    }
                }
                loadTracks();
                // clearSelection after this sets every reloaded row to 0 and switches the header
                // back.
                header.selectedCountView.setText("0");
                recyclerView.getAdapter().notifyDataSetChanged();
                clearSelection();
            }
        });
        builder.show();
    }

    /**
     * Setting for dynamic header. */
    protected void setHeaderTitle(String title) {
        // Does nothing while header is null, which lets loadTracks run from onCreate before a
        // header exists.
        if(header != null) {
            header.playlistCountView.setText(title);
        }
    }

    /**
     * When the fragment is not added, the list is returned untouched. It does not notify the
     * adapter; callers do that after it.
     */
    protected ArrayList<Track> loadTracks() {
        if(isAdded()) {
            tracks.clear();
            Cursor c = queryTracks();
            // moveToFirst is false for an empty cursor, leaving the list empty.
            if (c != null && c.moveToFirst()) {
                do {
                    tracks.add(new Track(c));
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
            // The title is the common_tracks string formatted with the new count.
            setHeaderTitle(getString(R.string.common_tracks, tracks.size()));
        }
        return tracks;
    }

    /**
     * Leaves selectionMode as it is and sets the counter straight to the list size.
     */
    protected void selectAll() {
        for (int i = 0; i < tracks.size(); i++) {
            tracks.get(i).selectionState = 2;
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        header.selectedCountView.setText(String.valueOf(tracks.size()));
        header.updateButtons();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1509 with RESULT_OK shows the success toast; every result is still
        // passed to super.
        if(requestCode == 1509 && resultCode == Activity.RESULT_OK) {
            AppUtils.showToast(getContext(), R.string.msg_add_track_to_playlist_success);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before loadTracks, which clears it and fills it.
        tracks = new ArrayList<>();
        loadTracks();
        // Routes sheet actions: add-to-playlist calls openAddToPlaylist, download calls
        // downloadTrack, favorites does nothing, add-to-playing posts a command.
        optionListener = new TrackOptionSheet.TrackOptionListener() {
            @Override
            public void onPlay(Track track) {
                // A non-null track takes the single-track branch of playTracks, which plays from
                // that track with the whole list.
                playTracks(track);
            }

            @Override
            public void onDelete(Track track) {
                confirmDelete(track);
            }

            @Override
            public void onAddToPlaylist(Track track) {
                openAddToPlaylist(track);
            }

            @Override
            public void onAddToFavorites(Track track) {
            }

            @Override
            public void onDownload(Track track) {
                downloadTrack(track);
            }

            @Override
            public void onAddToPlaying(Track track) {
                addToPlaying(track);
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list was loaded in onCreate, so an empty result is reported as soon as the view
        // exists.
        if(tracks.size() == 0) {
            AppUtils.showToast(getContext(), R.string.msg_empty_result);
        }
    }

    /**
     * A null track plays the selected rows. The first row in state 2 becomes the start track, only
     * selected rows are sent, then selection ends. With no row selected the command carries a null
     * track and an empty list. A non-null track starts at that track with the tracks field itself
     * as the list.
     */
    protected void playTracks(Track track) {
        if(track == null) {
            /* Marked tracks */
            ArrayList<Track> markedTracks = new ArrayList<>();
            for (int i = 0; i < tracks.size(); i++) {
                if(tracks.get(i).selectionState == 2) {
                    if(track == null) {
                        track = tracks.get(i);
                    }
                    markedTracks.add(tracks.get(i));
                }
            }

            PlayerCommand playCmd = new PlayerCommand(track, PlayerCommand.CommandType.CHOOSE_START_PLAY);
            playCmd.playlist = markedTracks;
            org.greenrobot.eventbus.EventBus.getDefault().post(playCmd);
            clearSelection();
        } else {
            PlayerCommand playCmd = new PlayerCommand(track, PlayerCommand.CommandType.CHOOSE_START_PLAY);
            playCmd.playlist = tracks;
            org.greenrobot.eventbus.EventBus.getDefault().post(playCmd);
        }
    }

    /**
     * Reads the tracks field directly, so its size and rows follow that list; changes show only
     * after notifyDataSetChanged.
     */
    public class TrackAdapter extends RecyclerView.Adapter<TrackViewHolder> {
        @Override
        public void onBindViewHolder(TrackViewHolder holder, int position) {
            final Track track = tracks.get(position);
            holder.track = track;

            /* Marked Track: selectionState 1 = selectable, 2 = selected, otherwise normal */
            if(track.selectionState == 1) {
                holder.optionButton.setImageResource(R.mipmap.mix_ic_category_unselected);
            } else if(track.selectionState == 2) {
                holder.optionButton.setImageResource(R.mipmap.mix_ic_category_selected);
            } else {
                holder.optionButton.setImageResource(R.mipmap.mix_ic_list_item_option);
            }

            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.color.ad_native_chart)
                    .error(R.color.ad_native_chart);
            // Loaded with the application context, so the image request is not tied to this
            // fragment's lifecycle; the placeholder and the error image are the same color.
            com.bumptech.glide.Glide.with(App.getInstance()).load(track.thumb).apply(options).into(holder.thumbView);

            // Stored so the click handlers know which index of tracks the row shows.
            holder.position = position;
            holder.titleView.setText(track.title);
            // A null or empty author shows the unknown label.
            if (TextUtils.isEmpty(track.author)) {
                holder.infoView.setText(R.string.common_unknown);
            } else {
                holder.infoView.setText(track.author);
            }
            // Holders are reused, so a row not in state 0 has any earlier listener removed and its
            // option button does nothing.
            if(track.selectionState == 0) {
                holder.optionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sheet needs a support fragment manager; with any other context the
                        // tap is ignored.
                        if(TrackListFragment.this.getContext() instanceof androidx.fragment.app.FragmentActivity) {
                            FragmentManager fm = ((androidx.fragment.app.FragmentActivity)TrackListFragment.this.getContext()).getSupportFragmentManager();
                            TrackOptionSheet optionSheet = TrackOptionSheet.newInstance(track, getOptionSheetLayout());
                            optionSheet.setListener(optionListener);
                            optionSheet.show(fm, "trackOptionSheet");
                        }
                    }
                });
            } else {
                holder.optionButton.setOnClickListener(null);
            }
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_track_view, parent, false);
            TrackViewHolder vh = new TrackViewHolder(view);
            // The holder is set as the view's tag so onClick and onLongClick can get it back from
            // the clicked view.
            view.setTag(vh);
            return vh;
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * The whole row handles taps and long presses; the option button gets its own listener in
     * onBindViewHolder.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView titleView;
        public TextView infoView;
        public TextView progressView;
        public ImageView optionButton;
        public ImageView thumbView;

        public Track track;
        public int position;

        public TrackViewHolder(View itemView) {
            super(itemView);
            optionButton = itemView.findViewById(R.id.imgOption);
            titleView = itemView.findViewById(R.id.tvTitle);
            infoView = itemView.findViewById(R.id.tvInfo);
            thumbView = itemView.findViewById(R.id.imgThumb);
            progressView = itemView.findViewById(R.id.download_progress);

            itemView.setOnClickListener(this);
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // In selection a tap toggles the row between states 1 and 2. The counter moves by one
            // from the header's current value, e.g. 3 becomes 4 on select and 2 on deselect.
            if(selectionMode) {
                // The tag is this same holder, found again through the clicked view.
                TrackViewHolder holder = (TrackViewHolder)v.getTag();
                // Walks the list to the stored position and toggles only that row.
                for (int i = 0; i < tracks.size(); i++) {
                    if(i == holder.position) {
                        tracks.get(i).selectionState = (tracks.get(i).selectionState == 2 ? 1 : 2);
                        if(tracks.get(i).selectionState == 2) {
                            int selected = header.getSelectedCount() + 1;
                            header.selectedCountView.setText(String.valueOf(selected));
                            header.setSelectedCountBackground(selected);
                        } else {
                            int selected = header.getSelectedCount() - 1;
                            header.selectedCountView.setText(String.valueOf(selected));
                            header.setSelectedCountBackground(selected);
                        }
                        header.updateButtons();
                        break;
                    }
                }
                // Every row is rebound after the toggle.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                // Outside selection, a tap plays from this row through playTracks with the whole
                // list.
                playTracks(tracks.get(position));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press outside selection enters it with only this row selected, so the counter
            // starts at 1 and every other row gets state 1. Inside selection it does nothing but
            // still consumes the event.
            if(!selectionMode) {
                selectionMode = true;
                setSelectionMode(true);
                header.selectedCountView.setText("1");
                // Same holder as this, so holder.position is this row's index.
                TrackViewHolder holder = (TrackViewHolder)v.getTag();
                for (int i = 0; i < tracks.size(); i++) {
                    if (i == holder.position) {
                        tracks.get(i).selectionState = 2;
                    } else {
                        tracks.get(i).selectionState = 1;
                    }
                }
                recyclerView.getAdapter().notifyDataSetChanged();
                header.updateButtons();
            }
            // Returning true marks the long press as handled.
            return true;
        }
    }
}
