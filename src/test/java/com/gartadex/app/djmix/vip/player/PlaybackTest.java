/*
 * Covers the service's core playback. A track tapped in the home list goes through the expected
 * states, is saved as the last track, appears once in history and is counted on the server for
 * every play. The loop mode decides what next, previous and a track's end do. A stream that cannot
 * be opened ends in PREPARE_ERROR, and a seek only goes as far as the buffered part. Streams are
 * faked with the lengths given to serverTracks, and time moves only as the looper is advanced, so
 * every expected state follows from those milliseconds.
 */
package com.gartadex.app.djmix.vip.player;

import static com.gartadex.app.djmix.vip.models.playback.PlaybackState.EventType.*;
import static com.gartadex.app.djmix.vip.models.playback.PlayerCommand.CommandType.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.google.android.material.tabs.TabLayout;
import com.music.app.dj.nonstop.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends PlayerTestBase {

    @Test
    public void tappedTrackPlaysIsRecordedOnceAndCounted() throws Exception {
        // Only the first track is used; its stream lasts 5000 ms, which shows below as 00:05.
        Track first = serverTracks(30, 5000).get(0);
        // The server's play count before any tap; the two taps below must raise it by exactly 2.
        int plays = counter(first.objectId, "playTime");
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        waitUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        advance(2200);
        // In 2200 ms the 100 ms prepare is followed by three PLAYING_INFO updates, the last of
        // them at second 2.
        assertEquals(Arrays.asList(START_PREPARE, PREPARE_SUCCESS, START_PLAY, PLAYING_INFO, PLAYING_INFO, PLAYING_INFO), states);
        assertEquals("00:05", last.formattedDuration);
        assertEquals(2, last.positionSeconds);
        assertTrue(last.playing);
        assertEquals(first.title, Prefs.getLastTrackTitle());
        // Tapping the same track again plays it a second time, yet history keeps a single row for
        // it.
        list.getChildAt(0).performClick();
        advance(200);
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Histories", "objectId=?", new String[]{first.objectId}));
        // The server count is polled rather than read once, because it need not be updated yet
        // when the local assertions run.
        waitUntil(() -> counter(first.objectId, "playTime") == plays + 2);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // The second tab's rank row plays its track as a queue of one.
        View rank = main.findViewById(R.id.rankSong);
        TextView rankTitle = rank.findViewById(R.id.tvTitle);
        waitUntil(() -> rankTitle.length() > 0);
        rank.findViewById(R.id.imgPlay).performClick();
        advance(200);
        assertEquals(rankTitle.getText().toString(), current().title);
        assertEquals(1, queue().size());
    }

    @Test
    public void pauseResumeNextPreviousAndTrackEndInEachLoopMode() throws Exception {
        ArrayList<Track> q = serverTracks(3, 5000);
        startService();
        play(q, 0);
        send(CHOOSE_PAUSE_OR_RESUME);
        assertFalse(player.isPlaying());
        assertEquals(PAUSE, last.eventType);
        send(CHOOSE_PAUSE_OR_RESUME);
        assertTrue(player.isPlaying());
        // repeat all: in order; the first has no previous, a track's end plays the next
        send(CHOOSE_NEXT);
        assertSame(q.get(1), current());
        // From q.get(1), the first previous goes to q.get(0); the second is ignored there.
        send(CHOOSE_PREV);
        send(CHOOSE_PREV);
        assertSame(q.get(0), current());
        // 5000 ms is the stream's full length, so its end is reached.
        advance(5000);
        assertSame(q.get(1), current());
        // repeat one: the track starts again before its end; next still goes on in order
        Prefs.cycleShuffleMode();
        states.clear();
        // 10000 ms spans two 5000 ms endings. No START_PREPARE shows the track restarted without
        // being prepared again.
        advance(10000);
        assertSame(q.get(1), current());
        assertFalse(states.contains(START_PREPARE));
        assertTrue(player.isPlaying());
        send(CHOOSE_NEXT);
        assertSame(q.get(2), current());
        // shuffle: a track's end picks one from the queue
        Prefs.cycleShuffleMode();
        states.clear();
        advance(5000);
        assertTrue(states.contains(START_PREPARE));
        assertTrue(q.contains(current()));
    }

    @Test
    public void streamThatCannotBeOpenedReportsAnError() throws Exception {
        ArrayList<Track> q = serverTracks(1, 5000);
        // The IOException is tied to this track's link, so opening it fails right after
        // START_PREPARE.
        ShadowMediaPlayer.addException(DataSource.toDataSource(q.get(0).linkPlay), new IOException("unreachable"));
        startService();
        play(q, 0);
        assertEquals(Arrays.asList(START_PREPARE, PREPARE_ERROR), states);
    }

    @Test
    public void seekGoesOnlyWithinTheBufferedPart() throws Exception {
        // A 10000 ms stream that is 50 percent buffered has 5 buffered seconds.
        ArrayList<Track> q = serverTracks(1, 10000);
        startService();
        play(q, 0);
        buffer(50);
        assertEquals(BUFF, last.eventType);
        assertEquals(5, last.bufferedSeconds);
        PlayerCommand seek = new PlayerCommand(CHOOSE_SEEK_TO);
        // seekPosition is in seconds; 8 is past the 5 buffered seconds, so the position must stay
        // under one second.
        seek.seekPosition = 8;
        EventBus.getDefault().post(seek);
        idle();
        assertTrue(player.getCurrentPosition() < 1000);
        // Second 4 lies inside the buffer and lands at exactly 4000 ms.
        seek.seekPosition = 4;
        EventBus.getDefault().post(seek);
        idle();
        assertEquals(4000, player.getCurrentPosition());
    }
}
