/*
 * Mirrors the player's state on screen and turns taps into player commands, both through the event
 * bus. PlaybackState events drive the seek bar, time labels, loading spinner and play/pause icon.
 * PlayerCommand events update the shown track and the bottom-sheet playing list. On resume the
 * screen is rebuilt from the sticky PlaybackUpdate, which relies on onViewCreated having already
 * bound every view. Favorites and downloads are checked against and written to local database
 * tables, and a new favorite also queues a sync record when a user id is stored.
 */
package com.gartadex.app.djmix.vip.fragments.player;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.fragments.EventBusFragment;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.download.DownloadManager;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlaybackState;
import com.gartadex.app.djmix.vip.models.playback.PlaybackUpdate;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.views.BottomSheetPlayingList;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.music.app.dj.nonstop.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment extends EventBusFragment implements View.OnClickListener, BottomSheetPlayingList.PlayingListCallback {

    private SeekBar durationSeekBar;
    private ImageView playButton;
    private ImageView loopButton;
    private ImageView favoriteButton;
    private TextView durationPlayedText;
    private TextView durationTotalText;
    private ProgressBar loadingProgress;
    private TextView authorText;
    private BottomSheetPlayingList playingList;
    /**
     * Created in onCreate and used only to delay focusing the playing list by 200 ms after the
     * sheet is asked to expand.
     */
    private Handler handler;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Becomes true after the first tap-triggered focus, so later taps on the playlist button skip
     * that runnable; the expand callback still refocuses on every expansion.
     */
    private boolean playlistShown = false;
    /**
     * Last non-null track passed to showTrack; the favorite button reports playback with it.
     */
    private Track currentTrack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A no-argument Handler binds to the calling thread's looper, here the main thread, so its
        // runnables may touch views.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    /**
     * Event types without a case leave the screen unchanged, and a null state is ignored, which
     * also covers a sticky update that carries no state.
     */
    @Subscribe
    public void onEvent(PlaybackState playbackState) {
        if (playbackState == null) {
            return;
        }

        switch (playbackState.eventType) {
            case BUFF: {
                // With suppressInfo set, a buffering event only moves the secondary progress and
                // leaves the labels and thumb position alone.
                if (!playbackState.suppressInfo) {
                    updatePlaybackState(playbackState);
                }
                durationSeekBar.setSecondaryProgress(playbackState.bufferedSeconds);
                break;
            }
            case PREPARE_SUCCESS: {
                // The seek bar counts whole seconds: a 245 s track gives max 245, and dragging to
                // 120 later posts a seek to 120.
                durationSeekBar.setMax(playbackState.durationSeconds);
                durationTotalText.setText(playbackState.formattedDuration);
                break;
            }
            case START_PREPARE: {
                setLoadingVisible(true);
                setPlayButtonVisible(false);
                // Clears the previous track's progress, buffer and labels before the new track is
                // ready, and reapplies the stored repeat mode.
                resetProgress();
                setRepeatMode(Prefs.getShuffleMode());
                durationPlayedText.setText("00:00");
                durationTotalText.setText("00:00");
                break;
            }
            case PREPARE_ERROR: {
                setLoadingVisible(false);
                setPlayButtonVisible(true);
                // Returns to the play icon after a failed prepare, with the spinner hidden.
                playButton.setImageResource(R.mipmap.mix_ic_player_play);
                AppUtils.showToast(getContext(), R.string.msg_get_track_information_error);
                break;
            }
            case START_PLAY: {
                setLoadingVisible(false);
                setPlayButtonVisible(true);
                playButton.setImageResource(R.mipmap.mix_ic_player_pause);
                break;
            }
            case PAUSE: {
                setLoadingVisible(false);
                setPlayButtonVisible(true);
                updatePlaybackState(playbackState);
                playButton.setImageResource(R.mipmap.mix_ic_player_play);
                break;
            }
            case RESUME: {
                setLoadingVisible(false);
                setPlayButtonVisible(true);
                playButton.setImageResource(R.mipmap.mix_ic_player_pause);
                break;
            }
            case PLAYING_INFO: {
                setLoadingVisible(false);
                setPlayButtonVisible(true);
                updatePlaybackState(playbackState);
                // The icon follows the playing flag rather than the event type, because a periodic
                // info event can arrive while paused or playing.
                playButton.setImageResource(playbackState.playing ? R.mipmap.mix_ic_player_pause : R.mipmap.mix_ic_player_play);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != EventBus.getDefault()) {
            // The sticky update holds the latest track, state and playlist; without one the views
            // keep their layout defaults.
            PlaybackUpdate playbackUpdate = EventBus.getDefault().getStickyEvent(PlaybackUpdate.class);
            if (null != playbackUpdate) {
                this.currentTrack = playbackUpdate.track;
                showTrack(currentTrack);
                // Replays the stored state through the same switch so the icon, spinner and
                // progress match the player.
                onEvent(playbackUpdate.state);
                playingList.setTracks(playbackUpdate.track, playbackUpdate.playlist);
            }

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        durationSeekBar = view.findViewById(R.id.skbDuration);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in updatePlaybackState also fires this listener; without the guard
                // every position update would post a seek back to the player.
                if (!fromUser) {
                    return;
                }

                PlayerCommand command = new PlayerCommand(PlayerCommand.CommandType.CHOOSE_SEEK_TO);
                command.seekPosition = progress;
                EventBus.getDefault().post(command);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ImageView addToPlaylistButton = view.findViewById(R.id.btnAddToPlaylist);
        favoriteButton = view.findViewById(R.id.btnFavorite);
        ImageView nextButton = view.findViewById(R.id.btnNext);
        playButton = view.findViewById(R.id.btnPlay);
        ImageView prevButton = view.findViewById(R.id.btnPrev);
        loopButton = view.findViewById(R.id.btnLoop);
        ImageView downloadButton = view.findViewById(R.id.btnDownload);
        ImageView viewPlaylistButton = view.findViewById(R.id.btnViewPlaylist);
        playingList = view.findViewById(R.id.coordinatorLayout);
        // The list reports close, clear-all and repeat changes back through onClose, onClearAll
        // and onRepeatChanged.
        playingList.setCallBack(this);

        bottomSheetBehavior = BottomSheetBehavior
                .from(playingList.bottomSheet);
        // A peek height of 0 makes the collapsed sheet take no visible height.
        bottomSheetBehavior.setPeekHeight(0);

        viewPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playingList.setVisibility(View.VISIBLE);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Only on the first tap does this wait 200 ms after requesting expansion and then
                // scroll the list to the current track.
                if (!playlistShown) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playingList.focusCurrentTrack();
                            playlistShown = true;
                        }
                    }, 200);
                }
            }
        });

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Every expansion refreshes the list and focuses the current track 200 ms later,
                // so on the first tap this and the tap runnable both run.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playingList.refresh();
                            playingList.focusCurrentTrack();
                        }
                    }, 200);
                }
            }

            @Override
            public void onSlide(View view, float v) {

            }
        });

        // These buttons share onClick, which branches on the view id.
        playButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        addToPlaylistButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);
        // Still bound inside onViewCreated, so they exist before onResume replays any state.
        loadingProgress = view.findViewById(R.id.prgLoading);
        durationPlayedText = view.findViewById(R.id.tvDurationPlayed);
        durationTotalText = view.findViewById(R.id.tvDurationTotal);
        authorText = view.findViewById(R.id.tvAuthor);
    }

    /**
     * A null track is ignored and the previous track stays shown; otherwise the favorite state is
     * queried from the database on each call.
     */
    private void showTrack(Track track) {
        if (track == null) {
            return;
        }
        currentTrack = track;
        updateFavoriteState(track);
        // Empty or null authors fall back to the common unknown string.
        authorText.setText(TextUtils.isEmpty(track.author) ? getResources().getString(R.string.common_unknown) : track.author);

    }

    private void setPlayButtonVisible(boolean visible) {
        if (visible) {
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
        }
    }

    private void setLoadingVisible(boolean visible) {
        if (visible) {
            loadingProgress.setVisibility(View.VISIBLE);
        } else {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    private void updatePlaybackState(PlaybackState playbackState) {
        // Max is set before progress because SeekBar clamps progress to the current max: with an
        // old max of 100, a position of 150 in a 300 s track would otherwise stick at 100.
        durationSeekBar.setMax(playbackState.durationSeconds);
        durationSeekBar.setSecondaryProgress(playbackState.bufferedSeconds);
        durationTotalText.setText(playbackState.formattedDuration);
        durationPlayedText.setText(playbackState.formattedPosition);
        durationSeekBar.setProgress(playbackState.positionSeconds);
        // Repeat mode is reread from Prefs on every refresh, so a change made elsewhere shows up
        // with the next state event.
        setRepeatMode(Prefs.getShuffleMode());
    }

    private void setRepeatMode(String mode) {
        // The list always receives the mode; a mode matching none of the three constants leaves
        // the loop icon as it was.
        playingList.setRepeatMode(mode);
        if (Prefs.SHUFFLE_RANDOM.equals(mode)) {
            loopButton.setImageResource(R.mipmap.mix_ic_player_shuffle);
        } else if (Prefs.SHUFFLE_REPEAT_ALL.equals(mode)) {
            loopButton.setImageResource(R.mipmap.mix_ic_player_repeat_all);
        } else if (Prefs.SHUFFLE_REPEAT_ONE.equals(mode)) {
            loopButton.setImageResource(R.mipmap.mix_ic_player_repeat_one);
        }
    }

    private void updateFavoriteState(Track track) {
        // The button is selected when at least one favorites row has this objectId; a count of 0
        // clears it.
        long favoriteCount = DatabaseManager.getInstance().countRows("Table_Favorites", "objectId = ?", new String[]{track.objectId});
        if (favoriteCount > 0) {
            favoriteButton.setSelected(true);
        } else {
            favoriteButton.setSelected(false);
        }
    }

    private void resetProgress() {
        // Can be reached before onViewCreated binds the bar, in which case nothing is reset.
        if (durationSeekBar == null) {
            return;
        }

        // Both resets are posted to the seek bar's queue, so they run on the UI thread after the
        // current call returns rather than immediately.
        durationSeekBar.post(new Runnable() {
            @Override
            public void run() {
                durationSeekBar.setProgress(0);
            }
        });

        durationSeekBar.post(new Runnable() {
            @Override
            public void run() {
                durationSeekBar.setSecondaryProgress(0);
            }
        });
    }

    /**
     * Takes the track from the sticky PlaybackUpdate, not from currentTrack; nothing happens when
     * there is no update or no track.
     */
    private void addCurrentTrackToFavorites() {
        PlaybackUpdate playbackUpdate = EventBus.getDefault().getStickyEvent(PlaybackUpdate.class);
        if (null != playbackUpdate) {
            Track track = playbackUpdate.track;
            if (null != track) {
                ContentValues toSave = track.toContentValues();
                long id = DatabaseManager.getInstance().insert("Table_Favorites", toSave);
                // A positive insert id means the row was saved; that id is later stored in the
                // sync record to point at the row.
                if (id > 0) {
                    favoriteButton.setSelected(true);
                    AppUtils.showToast(getContext(), R.string.msg_add_track_to_favorite_success);
                    // Sync is queued only for a stored, non-empty user id; without one the
                    // favorite stays local only.
                    if (!TextUtils.isEmpty(Prefs.getUserId())) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_id", Prefs.getUserId());
                            jsonObject.put("song_id", playbackUpdate.track.objectId);
                            String content = jsonObject.toString();
                            // The pending record stores a JSON payload with user_id and song_id,
                            // the table name and the inserted row id.
                            SyncRecord syncRecord = new SyncRecord("sync_type_favorite", "sync_action_create", "sync_status_pending", content, "Table_Favorites", id);
                            long syncResult = syncRecord.save();
                            // The sync service is started only if the record was saved and the
                            // fragment is still attached to an activity.
                            if (syncResult > 0 && getActivity() != null) {
                                Intent syncService = new Intent(getActivity(), SyncService.class);
                                getActivity().startService(syncService);
                            }
                        } catch (JSONException e) {
                            // A JSON failure is only logged; the local favorite stays saved with
                            // no sync record.
                            Log.e("Player", "", e);
                        }
                    }
                } else {
                    AppUtils.showToast(getContext(), R.string.msg_add_track_to_favorite_failed);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1509: result of AddToPlaylistActivity
        if (requestCode == 1509) {
            // Other result codes give no toast, and every result is still passed to super.
            if (resultCode == Activity.RESULT_OK) {
                AppUtils.showToast(getContext(), R.string.msg_add_track_to_playlist_success);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both branches finish the host activity; with openMain, MainActivity is started first,
     * flagged as launched from history.
     */
    public void exitToMain(boolean openMain) {
        if (openMain) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);
            closeActivity();
        } else {
            closeActivity();
        }
    }

    private void closeActivity() {
        if (getActivity() != null) {
            // getActivity is null once detached, hence the check; the transition is overridden
            // right after finish to set the exit animation.
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.layout7, R.anim.layout2);
        }
    }

    private void downloadCurrentTrack() {
        PlaybackUpdate playbackUpdate = EventBus.getDefault().getStickyEvent(PlaybackUpdate.class);
        if (playbackUpdate != null) {
            Track track = playbackUpdate.track;
            if (track != null) {
                // A track is treated as downloaded when any row in the download table has its
                // objectId, and then it is not queued again.
                long count = DatabaseManager.getInstance().countRows("Table_Download", "objectId=?", new String[]{track.objectId});
                if (count > 0) {
                    AppUtils.showToast(App.getInstance(), R.string.msg_download_exist);
                    return;
                } else {
                    DownloadManager.getInstance().download(track);
                    return;
                }
            }
        }

        // Reached only when there is no sticky update or it has no track; both other paths return
        // earlier.
        AppUtils.showToast(getContext(), R.string.msg_download_error);
    }

    @Override
    public void onClose() {
        // With a peek height of 0, collapsing hides the sheet entirely.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public void onClearAll() {
        // The local list is cleared right away, then the player is told to drop every track.
        playingList.clear();
        PlayerCommand command = new PlayerCommand(PlayerCommand.CommandType.CHOOSE_REMOVE_ALL_TRACK);
        EventBus.getDefault().post(command);

    }

    @Override
    public void onRepeatChanged() {
        // Same path as the loop button: Prefs advances the mode and returns it, and both the icon
        // and the list are updated.
        final String shuffleMode = Prefs.cycleShuffleMode();
        setRepeatMode(shuffleMode);
    }

    @Subscribe
    public void onEvent(PlayerCommand playerCommand) {
        // Receives commands on the bus, including ones that other components post. Next, previous
        // and start-play change the shown track; add-track only appends to the list.
        if (PlayerCommand.CommandType.CHOOSE_NEXT.equals(playerCommand.type)
                || PlayerCommand.CommandType.CHOOSE_PREV.equals(playerCommand.type)
                || PlayerCommand.CommandType.CHOOSE_START_PLAY.equals(playerCommand.type)) {
            showTrack(playerCommand.track);
            playingList.setTracks(playerCommand.track, null);
        } else if (PlayerCommand.CommandType.CHOOSE_ADD_TRACK.equals(playerCommand.type)) {
            playingList.addTrack(playerCommand.track);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAddToPlaylist:
                PlaybackUpdate playbackUpdate = EventBus.getDefault().getStickyEvent(PlaybackUpdate.class);
                // Does nothing when no track is playing.
                if (null != playbackUpdate && null != playbackUpdate.track) {
                    Intent intent = new Intent(getContext(), AddToPlaylistActivity.class);
                    intent.putExtra("PARAM_TRACK", playbackUpdate.track);
                    // Request code 1509 is matched in onActivityResult to show the success toast.
                    startActivityForResult(intent, 1509);
                }
                break;

            case R.id.btnDownload: {
                downloadCurrentTrack();
                break;
            }
            case R.id.btnNext: {
                PlayerCommand command = new PlayerCommand(PlayerCommand.CommandType.CHOOSE_NEXT);
                EventBus.getDefault().post(command);
                break;
            }
            case R.id.btnPlay: {
                // One command toggles pause and resume; the icon changes only when the resulting
                // state event comes back.
                PlayerCommand command = new PlayerCommand(PlayerCommand.CommandType.CHOOSE_PAUSE_OR_RESUME);
                EventBus.getDefault().post(command);
                break;
            }
            case R.id.btnPrev: {
                PlayerCommand command = new PlayerCommand(PlayerCommand.CommandType.CHOOSE_PREV);
                EventBus.getDefault().post(command);
                break;
            }
            case R.id.btnLoop: {
                // cycleShuffleMode stores and returns the next mode, which is then applied to the
                // icon and the list.
                String shuffleMode = Prefs.cycleShuffleMode();
                setRepeatMode(shuffleMode);
                break;
            }

            case R.id.btnFavorite: {
                // The selected state, set by updateFavoriteState or by a successful insert, marks
                // the track as already favorite; returning here skips both the report and the
                // insert.
                if (favoriteButton.isSelected()) {
                    AppUtils.showToast(getContext(), R.string.msg_track_already_in_favorite);
                    return;
                }

                // Reports the track shown, the one the favorite is taken from.
                AppUtils.reportPlayback(getContext(), currentTrack, "love");
                addCurrentTrackToFavorites();
                break;
            }
        }
    }
}
