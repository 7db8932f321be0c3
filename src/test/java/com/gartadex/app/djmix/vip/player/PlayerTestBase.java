/*
 * Holds the player tests' shared setup. serverTracks fetches real tracks from the server and
 * registers a fake stream of a chosen length for each link. startService builds the music service,
 * captures its media player and subscribes this test to EventBus, which records every
 * PlaybackState. startService has to run before play, send or buffer, since it sets player and
 * starts the recording. current and queue read the sticky PlaybackUpdate, so an update must have
 * been posted first. play and send each advance 200 ms, which covers the 100 ms prepare time of
 * every fake stream.
 */
package com.gartadex.app.djmix.vip.player;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlaybackState;
import com.gartadex.app.djmix.vip.models.playback.PlaybackUpdate;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.utils.ApiClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Player tests' helpers: server tracks with their decoder durations, the service, its states. */
public abstract class PlayerTestBase extends AppTestBase {
    /**
     * Every state's event type in arrival order; tests clear the list to look at a single phase.
     */
    final List<PlaybackState.EventType> states = new ArrayList<>();
    /**
     * The most recent PlaybackState, used to read fields such as position, duration and buffered
     * seconds.
     */
    PlaybackState last;
    PlayMusicService service;
    MediaPlayer player;

    /**
     * Receives each PlaybackState posted after startService has registered the test.
     */
    @Subscribe
    public void onState(PlaybackState state) {
        states.add(state.eventType);
        last = state;
    }

    /** The server's newest tracks; each stream lasts ms milliseconds and prepares in 100 ms. */
    static ArrayList<Track> serverTracks(int count, int ms) throws Exception {
        // Fetches count tracks from page 0 of the recent list. Each link gets MediaInfo(ms, 100),
        // which ShadowMediaPlayer uses whenever that data source is set.
        JSONArray result = new JSONObject(get(ApiClient.getRecentTracksUrl(RuntimeEnvironment.getApplication(), "all", count, 0))).getJSONArray("result");
        ArrayList<Track> tracks = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            tracks.add(new Track(result.getJSONObject(i)));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tracks.get(i).linkPlay), new ShadowMediaPlayer.MediaInfo(ms, 100));
        }
        return tracks;
    }

    /** A counter (playTime, downloadTime, love) of a track as the server holds it. */
    static int counter(String id, String attribute) {
        try {
            // Looks up the id among the first 100 recent tracks. If the id is absent, the loop
            // runs past the end, getJSONObject throws, and the exception is rethrown unchecked.
            JSONArray all = new JSONObject(get(ApiClient.getRecentTracksUrl(RuntimeEnvironment.getApplication(), "all", 100, 0))).getJSONArray("result");
            for (int i = 0; ; i++) {
                if (all.getJSONObject(i).getString("_id").equals(id)) return all.getJSONObject(i).getInt(attribute);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String get(String url) throws Exception {
        // Makes a blocking request with a new client on each call and returns the response body as
        // a string.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    void startService() {
        // The listener is set before the service is created, so the player made during or after
        // creation is captured in player.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        service = Robolectric.buildService(PlayMusicService.class).create().get();
        // Registers after creation, so states from the service's creation itself are not recorded.
        EventBus.getDefault().register(this);
    }

    static void play(ArrayList<Track> queue, int index) {
        PlayerCommand command = new PlayerCommand(queue.get(index), PlayerCommand.CommandType.CHOOSE_START_PLAY);
        command.playlist = queue;
        EventBus.getDefault().post(command);
        // 200 ms covers the 100 ms prepare time, so the track is playing by the time this returns.
        advance(200);
    }

    static void send(PlayerCommand.CommandType type) {
        EventBus.getDefault().post(new PlayerCommand(type));
        advance(200);
    }

    static void advance(long ms) {
        // Runs the main-looper tasks that fall due within ms of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Track current() {
        // Throws a NullPointerException if no PlaybackUpdate has been posted yet.
        return EventBus.getDefault().getStickyEvent(PlaybackUpdate.class).track;
    }

    static ArrayList<Track> queue() {
        return EventBus.getDefault().getStickyEvent(PlaybackUpdate.class).playlist;
    }

    /** What the decoder reports as buffered, in percent. */
    void buffer(int percent) throws Exception {
        // MediaPlayer keeps its buffering listener in a private field. Reading the field lets the
        // test call whatever listener was set on player with a chosen percent.
        Field f = MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
        f.setAccessible(true);
        ((MediaPlayer.OnBufferingUpdateListener) f.get(player)).onBufferingUpdate(player, percent);
    }
}
