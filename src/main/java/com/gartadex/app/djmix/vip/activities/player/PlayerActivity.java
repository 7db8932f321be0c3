/*
 * Shows the player screen and keeps the toolbar title on the current track. On resume, the title
 * comes from the last PlaybackUpdate that EventBus holds as a sticky event; while the screen is
 * shown, PlayerCommand events that pick a track update it. Both back and goBack hand the
 * EXTRA_FLAG choice to PlayerFragment.exitToMain.
 */
package com.gartadex.app.djmix.vip.activities.player;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.fragments.player.PlayerFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlaybackUpdate;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.music.app.dj.nonstop.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Hosts PlayerFragment, with the playing track's title scrolling in the toolbar. EXTRA_FLAG tells
 * whether leaving opens the main screen: the mini player passes false, as the main screen is
 * already below; without it, as from the notification, the main screen is opened.
 */
public class PlayerActivity extends BaseActivity {
    public static final String EXTRA_FLAG = "EXTRA_FLAG";
    private PlayerFragment playerFragment;

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Looked up after setContentView because the fragment is declared in activity_player.
        // goBack dereferences it, so the layout must keep that id.
        playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
        setupActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getStickyEvent returns null until some PlaybackUpdate has been posted sticky, so a first
        // launch keeps the default title.
        PlaybackUpdate playbackUpdate = EventBus.getDefault().getStickyEvent(PlaybackUpdate.class);
        if (playbackUpdate != null) {
            showTitle(playbackUpdate.track);
        }
    }

    private void showTitle(Track track) {
        // A null track leaves the title as it is rather than clearing it.
        if (track != null) {
            getSupportActionBar().setTitle(track.title);
        }
    }

    @Override
    protected void goBack() {
        // The default is true, so a launch without the extra opens the main screen on exit.
        playerFragment.exitToMain(getIntent().getBooleanExtra(EXTRA_FLAG, true));
    }

    @Override
    public void onBackPressed() {
        // Routed through goBack so the back key exits the same way as goBack, instead of just
        // finishing.
        goBack();
    }

    /**
     * The same commands that change the track shown by PlayerFragment change the title.
     */
    @Subscribe
    @Override
    public void onEvent(PlayerCommand command) {
        // Any other command type leaves the title unchanged.
        if (PlayerCommand.CommandType.CHOOSE_NEXT.equals(command.type)
                || PlayerCommand.CommandType.CHOOSE_PREV.equals(command.type)
                || PlayerCommand.CommandType.CHOOSE_START_PLAY.equals(command.type)) {
            showTitle(command.track);
        }
    }
}
