/*
 * Shows the play queue in a RecyclerView inside a bottom sheet and keeps the adapter's current
 * track highlighted. The owner pushes state in: setTracks replaces the list and current track,
 * addTrack appends, clear drops all but the current track, and setRepeatMode swaps the icon.
 * Button taps go out through PlayingListCallback. It must be set before any tap, because onClick
 * calls it without a null check.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.adapters.PlayingSheetAdapter;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.music.app.dj.nonstop.R;

import java.util.ArrayList;

/**
 * The play queue as a bottom sheet. bottomSheet carries the BottomSheetBehavior; its close, clear
 * and repeat buttons only report to the callback, which decides what happens.
 */
public class BottomSheetPlayingList extends CoordinatorLayout implements View.OnClickListener {
    public View bottomSheet;
    private RecyclerView recyclerView;
    private ImageView repeatButton;
    private PlayingSheetAdapter adapter;
    private PlayingListCallback callBack;

    public BottomSheetPlayingList(Context context) {
        super(context);
        initViews();
    }

    public BottomSheetPlayingList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BottomSheetPlayingList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflated with attachToRoot set to true, so the layout's views become children of this
        // layout and the findViewById calls below find them. All three constructors pass through
        // here.
        LayoutInflater.from(getContext()).inflate(R.layout.view_bottom_sheet_playing_list, this, true);
        bottomSheet = findViewById(R.id.bottomSheet);
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter owns its own list, which setTracks refills.
        adapter = new PlayingSheetAdapter(new ArrayList<Track>());
        recyclerView.setAdapter(adapter);
        repeatButton = findViewById(R.id.btnRepeatMode);
        repeatButton.setOnClickListener(this);
        findViewById(R.id.btnClearAll).setOnClickListener(this);
        findViewById(R.id.btnClose).setOnClickListener(this);
    }

    public void setCallBack(PlayingListCallback callBack) {
        this.callBack = callBack;
    }

    /**
     * A null list keeps the queue shown and only moves the highlight to current.
     */
    public void setTracks(Track current, ArrayList<Track> tracks) {
        adapter.currentTrack = current;
        if (tracks != null) {
            adapter.setTracks(tracks);
        }
        // Every row is rebound, which both moves the highlight and shows a replaced list.
        adapter.notifyDataSetChanged();
    }

    public void addTrack(Track track) {
        // The adapter's list grows by one and every row is rebound.
        adapter.addTrack(track);
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the current track, as the player does on CHOOSE_REMOVE_ALL_TRACK.
     */
    public void clear() {
        // With no current track nothing is removed, so clear does nothing before a track is set.
        // No notify call follows here, so any redraw depends on removeOthers or a later refresh.
        if (adapter.currentTrack != null) {
            adapter.removeOthers();
        }
    }

    public void refresh() {
        // Rebinds all rows without changing the list or the current track.
        adapter.notifyDataSetChanged();
    }

    public void focusCurrentTrack() {
        if (adapter.currentTrack == null) {
            return;
        }
        // Tracks are matched by objectId rather than by reference, so a separately built Track
        // object for the same item still counts as current. The first match wins. If the current
        // track is not in the queue, nothing scrolls.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.currentTrack.objectId.equals(adapter.getTrack(i).objectId)) {
                recyclerView.scrollToPosition(i);
                return;
            }
        }
    }

    /**
     * An unrecognised mode leaves the icon unchanged.
     */
    public void setRepeatMode(String mode) {
        // A null mode matches none of the branches, because equals is called on the constants.
        if (Prefs.SHUFFLE_RANDOM.equals(mode)) {
            repeatButton.setImageResource(R.mipmap.mix_ic_player_shuffle);
        } else if (Prefs.SHUFFLE_REPEAT_ALL.equals(mode)) {
            repeatButton.setImageResource(R.mipmap.mix_ic_player_repeat_all);
        } else if (Prefs.SHUFFLE_REPEAT_ONE.equals(mode)) {
            repeatButton.setImageResource(R.mipmap.mix_ic_player_repeat_one);
        }
    }

    @Override
    public void onClick(View v) {
        // A view id not listed here does nothing.
        switch (v.getId()) {
            case R.id.btnClose:
                callBack.onClose();
                break;
            case R.id.btnClearAll:
                callBack.onClearAll();
                break;
            case R.id.btnRepeatMode:
                callBack.onRepeatChanged();
                break;
        }
    }

    /**
     * onRepeatChanged passes no mode. The icon changes only when the owner calls setRepeatMode.
     */
    public interface PlayingListCallback {
        void onClose();

        void onClearAll();

        void onRepeatChanged();
    }
}
