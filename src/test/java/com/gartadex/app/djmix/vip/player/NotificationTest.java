/*
 * Renders the service's latest foreground notification into a view. It checks that the view shows
 * the playing track's title, author and play count, and that its pause, skip and stop buttons act
 * on playback. shown is called again after each step, so every check reads the newest notification
 * rather than an earlier inflation.
 */
package com.gartadex.app.djmix.vip.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.models.Track;
import com.music.app.dj.nonstop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends PlayerTestBase {

    @Test
    public void notificationShowsTrackAndItsButtonsControlPlayback() throws Exception {
        ArrayList<Track> q = serverTracks(3, 60000);
        startService();
        // Starts at the middle of three tracks, so both skip directions have a neighbour.
        play(q, 1);
        View view = shown();
        assertEquals(q.get(1).title, text(view, R.id.notificationContentTitle));
        assertEquals(q.get(1).author, text(view, R.id.notificationSubText));
        // The content text begins with the track's playTime followed by " plays".
        assertTrue(text(view, R.id.notificationContentText).startsWith(q.get(1).playTime + " plays"));
        // The pause button toggles: the first click pauses and the second resumes.
        view.findViewById(R.id.notificationPause).performClick();
        idle();
        assertFalse(player.isPlaying());
        shown().findViewById(R.id.notificationPause).performClick();
        idle();
        assertTrue(player.isPlaying());
        shown().findViewById(R.id.notificationSkipNext).performClick();
        advance(200);
        assertSame(q.get(2), current());
        assertEquals(q.get(2).title, text(shown(), R.id.notificationContentTitle));
        shown().findViewById(R.id.notificationSkipPrevious).performClick();
        advance(200);
        assertSame(q.get(1), current());
        // Stop is checked with App.isReady true; it must then pause the player and take the
        // service out of the foreground.
        App.isReady = true;
        shown().findViewById(R.id.notificationStop).performClick();
        idle();
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Applies the notification's RemoteViews to a new parent, inflated against the service's
     * context.
     */
    private View shown() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.contentView.apply(service, new FrameLayout(service));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
