/*
 * Mini-player panel that shows the current or last played track and sends play, pause and next
 * commands to the player over the default EventBus. PlayerCommand events change the shown track,
 * and PlaybackState events switch between the play button, the progress bar and the play or pause
 * icon. On resume, the sticky PlaybackUpdate resyncs both. On view creation, the last track saved
 * in Prefs is restored, so the play button can start it when nothing has played yet. A tap
 * elsewhere on the panel opens PlayerActivity, but only once a sticky PlaybackUpdate exists.
 */
package com.gartadex.app.djmix.vip.fragments.slidingmenu;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.fragments.EventBusFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlaybackState;
import com.gartadex.app.djmix.vip.models.playback.PlaybackUpdate;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.makeramen.roundedimageview.RoundedImageView;
import com.music.app.dj.nonstop.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RightMenuFragment extends EventBusFragment implements View.OnClickListener {
    private ImageView playButton;
    private ImageView nextButton;

    private TextView titleView, authorView;

    private RoundedImageView authorImage;

    private ProgressBar loadingBar;

    private Track currentTrack;

    private void loadAuthorImage(String thumb) {
        // The same color is used while the image loads and when it fails, so a missing thumbnail
        // just leaves a solid block.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.color.ad_native_chart)
                .error(R.color.ad_native_chart);

        // Glide is bound to the application instance, so the request is not tied to this
        // fragment's lifecycle.
        Glide
                .with(App.getInstance())
                .load(thumb)
                .apply(options)
                .into(authorImage);
    }

    private void showTrack(Track track) {
        // A null track is ignored, so the previously shown track stays on screen.
        if (track == null) {
            return;
        }
        loadAuthorImage(track.thumb);

        titleView.setText(track.title);

        // An empty or null author falls back to the "unknown" string.
        if (TextUtils.isEmpty(track.author)) {
            authorView.setText(R.string.common_unknown);
        } else {
            authorView.setText(track.author);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Override
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // The default branch handles taps on the root view, which gets this listener in
        // onViewCreated.
        switch (view.getId()) {
            case R.id.btnNext: {
                PlayerCommand command = new PlayerCommand(PlayerCommand.CommandType.CHOOSE_NEXT);
                EventBus.getDefault().post(command);
                break;
            }

            case R.id.btnPlay: {
                // A sticky PlaybackUpdate means the player already has a track, so play only
                // toggles pause and resume.
                PlaybackUpdate update = EventBus.getDefault().getStickyEvent(PlaybackUpdate.class);
                if (update != null) {
                    PlayerCommand command = new PlayerCommand(PlayerCommand.CommandType.CHOOSE_PAUSE_OR_RESUME);
                    EventBus.getDefault().post(command);
                    break;
                }

                // Nothing is playing yet: start the last remembered track
                if (currentTrack != null) {
                    // The remembered track is sent as a one-item playlist. If no last track was
                    // saved, play does nothing.
                    PlayerCommand command = new PlayerCommand(currentTrack, PlayerCommand.CommandType.CHOOSE_START_PLAY);
                    ArrayList<Track> list = new ArrayList<>();
                    list.add(currentTrack);
                    command.playlist = list;
                    EventBus.getDefault().post(command);
                }

                break;
            }

            // Tapping the author image toggles pause and resume without checking the sticky update
            // first.
            case R.id.imgAuthor: {
                PlayerCommand command = new PlayerCommand(PlayerCommand.CommandType.CHOOSE_PAUSE_OR_RESUME);
                EventBus.getDefault().post(command);
                break;
            }

            default:
                // The full player opens only once there is playback state to show.
                PlaybackUpdate update = EventBus.getDefault().getStickyEvent(PlaybackUpdate.class);
                if (update == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                intent.putExtra(PlayerActivity.EXTRA_FLAG, false);

                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.layout1, R.anim.layout7);

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_right_menu_new, container, false);
        return view;
    }

    @Subscribe
    public void onEvent(Object event) {
        if (event instanceof PlayerCommand) {
            PlayerCommand command = (PlayerCommand) event;
            if (command.type != PlayerCommand.CommandType.CHOOSE_ADD_TRACK) {
                showTrack(command.track);
            }
        } else if (event instanceof PlaybackState) {
            updatePlaybackState((PlaybackState) event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //retrieve data
        PlaybackUpdate update = EventBus.getDefault().getStickyEvent(PlaybackUpdate.class);
        // With no sticky update, the views keep the last track restored from Prefs.
        if (update != null) {
            showTrack(update.track);
            updatePlaybackState(update.state);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        authorImage = view.findViewById(R.id.imgAuthor);
        authorImage.setOnClickListener(this);

        playButton = view.findViewById(R.id.btnPlay);
        playButton.setOnClickListener(this);

        titleView = view.findViewById(R.id.tvTitle);
        // The title stays unselected here; updatePlaybackState selects it only while playing.
        titleView.setSelected(false);
        authorView = view.findViewById(R.id.tvAuthor);

        loadingBar = view.findViewById(R.id.prgLoading);

        nextButton = view.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);

        view.setOnClickListener(this);

        // The last track is restored only when a title was saved; the id, thumb, author and link
        // come from Prefs as stored.
        if (!TextUtils.isEmpty(Prefs.getLastTrackTitle())) {
            currentTrack = new Track(Prefs.getLastTrackId(),
                    Prefs.getLastTrackTitle(),
                    Prefs.getLastTrackThumb(),
                    Prefs.getLastTrackAuthor(),
                    Prefs.getLastTrackLink());
            showTrack(currentTrack);
        }
    }

    public void updatePlaybackState(PlaybackState state) {
        // START_PREPARE swaps the play button for the progress bar. PREPARE_ERROR restores the
        // play icon and shows an error toast. Every other event shows the button with the pause
        // icon while playing and the play icon otherwise.
        switch (state.eventType) {
            case START_PREPARE: {
                playButton.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                break;
            }

            case PREPARE_ERROR: {
                titleView.setSelected(false);
                loadingBar.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setImageResource(R.mipmap.mix_ic_mini_player_play);
                AppUtils.showToast(getContext(), R.string.msg_get_track_information_error);
                break;
            }

            default: {
                loadingBar.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                if (state.playing) {
                    playButton.setImageResource(R.mipmap.mix_ic_mini_player_pause);
                    titleView.setSelected(true);
                } else {
                    playButton.setImageResource(R.mipmap.mix_ic_mini_player_play);
                    titleView.setSelected(false);
                }
                break;
            }
        }
    }
}
