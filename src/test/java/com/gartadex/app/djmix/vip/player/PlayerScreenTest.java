/*
 * Exercises the full player screen against the running service. The first test covers the loading
 * state, the marquee title in the toolbar, the time labels, and the seek bar with its buffered
 * part. It also covers the play, loop, next, favourite, download and add-to-playlist buttons, and
 * back navigation. The second test checks that reaching the end of the queue and a stream error
 * both leave the play button showing. MiniPlayerTest uses the static text and icon helpers too;
 * icon identifies a drawable by the resource it was created from.
 */
package com.gartadex.app.djmix.vip.player;

import static com.gartadex.app.djmix.vip.models.playback.PlayerCommand.CommandType.CHOOSE_START_PLAY;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.views.MarqueeToolbar;
import com.music.app.dj.nonstop.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest extends PlayerTestBase {

    @Test
    public void playerScreenShowsAndControlsPlayback() throws Exception {
        ArrayList<Track> q = serverTracks(2, 60000);
        startService();
        // The screen is built before the start command is posted, so its loading state can be seen
        // right after posting.
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        PlayerCommand start = new PlayerCommand(q.get(0), CHOOSE_START_PLAY);
        start.playlist = q;
        // No time is advanced here, so the stream is still preparing when the button and spinner
        // are checked.
        EventBus.getDefault().post(start);
        ImageView play = screen.findViewById(R.id.btnPlay);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.prgLoading).getVisibility());
        MarqueeToolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(q.get(0).title, toolbar.getTitle());
        TextView title = null;
        // Scans the toolbar's children for its title view; if there are several TextViews, the
        // last one is kept.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) title = (TextView) toolbar.getChildAt(i);
        }
        assertEquals(q.get(0).title, title.getText().toString());
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
        assertTrue(title.isSelected());
        // A new toolbar must already apply the marquee after a single setTitle call.
        MarqueeToolbar once = new MarqueeToolbar(screen);
        once.setTitle(q.get(0).title);
        assertEquals(TextUtils.TruncateAt.MARQUEE, ((TextView) once.getChildAt(0)).getEllipsize());
        assertEquals(q.get(0).author, text(screen, R.id.tvAuthor));
        // After 2200 ms, of which 100 ms go to preparing, two whole seconds have played, shown as
        // 00:02.
        advance(2200);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(R.mipmap.mix_ic_player_pause, icon(play));
        assertEquals("00:02", text(screen, R.id.tvDurationPlayed));
        assertEquals("01:00", text(screen, R.id.tvDurationTotal));
        SeekBar bar = screen.findViewById(R.id.skbDuration);
        // The seek bar counts seconds, so a 60000 ms stream gives a maximum of 60.
        assertEquals(60, bar.getMax());
        buffer(50);
        // 50 percent of 60 seconds gives a secondary progress of 30.
        assertEquals(30, bar.getSecondaryProgress());
        // Calls the listener as if the user had dragged the bar to second 20; the label shows it
        // after a second is advanced.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20, true);
        advance(1000);
        assertEquals(20, bar.getProgress());
        assertEquals("00:20", text(screen, R.id.tvDurationPlayed));
        // A click while playing pauses the track and switches the icon to play.
        play.performClick();
        assertEquals(R.mipmap.mix_ic_player_play, icon(play));
        // A single loop click moves the shared shuffle preference to repeat one, and the icon
        // follows it.
        screen.findViewById(R.id.btnLoop).performClick();
        assertEquals(Prefs.SHUFFLE_REPEAT_ONE, Prefs.getShuffleMode());
        assertEquals(R.mipmap.mix_ic_player_repeat_one, icon(screen.findViewById(R.id.btnLoop)));

        screen.findViewById(R.id.btnNext).performClick();
        advance(200);
        Track second = q.get(1);
        assertEquals(second.title, toolbar.getTitle());
        // The server's love count before favouriting; it must rise by exactly one.
        int loves = counter(second.objectId, "love");
        screen.findViewById(R.id.btnFavorite).performClick();
        // The first click inserts one Table_Favorites row. The second click only shows the
        // already-favourite toast, leaving the row count at one.
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Favorites", "objectId=?", new String[]{second.objectId}));
        waitUntil(() -> counter(second.objectId, "love") == loves + 1);
        screen.findViewById(R.id.btnFavorite).performClick();
        assertEquals(screen.getString(R.string.msg_track_already_in_favorite), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Favorites", "objectId=?", new String[]{second.objectId}));

        // External storage is set to mounted before downloading. The first click adds one
        // Table_Download row, and the second toasts that the download exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.findViewById(R.id.btnDownload).performClick();
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Download", "objectId=?", new String[]{second.objectId}));
        screen.findViewById(R.id.btnDownload).performClick();
        assertEquals(screen.getString(R.string.msg_download_exist), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btnAddToPlaylist).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddToPlaylistActivity.class.getName(), picker.getComponent().getClassName());
        // An OK result from the picker, even with an empty intent, shows the success toast.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(screen.getString(R.string.msg_add_track_to_playlist_success), ShadowToast.getTextOfLatestToast());

        // When the screen was opened without an intent, back finishes it and starts MainActivity.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void endOfQueueAndStreamErrorLeaveThePlayButton() throws Exception {
        ArrayList<Track> q = serverTracks(2, 3000);
        // The first track's stream lasts 3000 ms, prepares in 100 ms and raises an unknown error
        // 500 ms in.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3000, 100);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(q.get(0).linkPlay), broken);
        startService();
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        ImageView play = screen.findViewById(R.id.btnPlay);
        // Plays the last track: 5000 ms runs past its 3000 ms end with nothing after it in the
        // queue.
        play(q, 1);
        advance(5000);
        assertFalse(player.isPlaying());
        assertEquals(R.mipmap.mix_ic_player_play, icon(play));
        // Switches to the broken track; 2000 ms covers its prepare and the error at 500 ms, which
        // shows the error toast.
        play(q, 0);
        advance(2000);
        assertEquals(screen.getString(R.string.msg_get_track_information_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(R.mipmap.mix_ic_player_play, icon(play));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares icons by the resource id the drawable was created from.
     */
    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
