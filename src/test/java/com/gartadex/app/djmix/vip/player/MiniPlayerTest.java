/*
 * Tests the mini player fragment on the home screen. A track saved as the last one before startup
 * is shown there and can be played from the play button, with a loading spinner shown while it
 * prepares. Next moves to a track added to the queue, and the play button pauses. Tapping the
 * fragment's view opens the full player. Track state is read through the base's current and queue
 * helpers, which read the sticky PlaybackUpdate. Icons are compared by the resource they were
 * created from, using PlayerScreenTest.icon.
 */
package com.gartadex.app.djmix.vip.player;

import static com.gartadex.app.djmix.vip.models.playback.PlayerCommand.CommandType.CHOOSE_ADD_TRACK;
import static com.gartadex.app.djmix.vip.player.PlayerScreenTest.icon;
import static com.gartadex.app.djmix.vip.player.PlayerScreenTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.music.app.dj.nonstop.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerTest extends PlayerTestBase {

    @Test
    public void miniPlayerRestoresLastTrackPlaysSkipsAndOpensPlayer() throws Exception {
        ArrayList<Track> t = serverTracks(2, 60000);
        // The track is saved before the service and activity start, so the mini player can show it
        // before any play command is sent.
        Prefs.saveLastTrack(t.get(0));
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View mini = main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        ImageView play = mini.findViewById(R.id.btnPlay);
        // The restored track's title and author must appear as consecutive lines of the screen
        // text.
        assertTrue(screenText(main).contains(t.get(0).title + "\n" + t.get(0).author + "\n"));
        play.performClick();
        // Right after the click the stream is still preparing, so the spinner takes the play
        // button's place.
        assertEquals(View.VISIBLE, mini.findViewById(R.id.prgLoading).getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        // 200 ms covers the 100 ms prepare time that serverTracks gives every stream.
        advance(200);
        assertEquals(t.get(0).objectId, current().objectId);
        // Playing the restored track queues that track alone.
        assertEquals(1, queue().size());
        assertEquals(R.mipmap.mix_ic_mini_player_pause, icon(play));

        // Adds the second track behind the first, so next has a track to move to.
        EventBus.getDefault().post(new PlayerCommand(t.get(1), CHOOSE_ADD_TRACK));
        mini.findViewById(R.id.btnNext).performClick();
        advance(200);
        // assertSame: the very Track object that was posted becomes the current track.
        assertSame(t.get(1), current());
        assertEquals(t.get(1).title, ((TextView) mini.findViewById(R.id.tvTitle)).getText().toString());
        // The same button now pauses, and its icon switches back to play.
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.mipmap.mix_ic_mini_player_play, icon(play));

        // A tap on the fragment's root view starts PlayerActivity, and the recorded intent is then
        // used to build that screen.
        mini.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        assertEquals(t.get(1).author, text(screen, R.id.tvAuthor));
        // Clears earlier started intents, so the null check below covers only what back starts.
        // Opened from the mini player, back just finishes the screen.
        shadowOf(screen).clearNextStartedActivities();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
