/*
 * Shared harness for the library tests: it opens activities with Robolectric, taps rows, option
 * sheets, header buttons and dialogs, and passes activity results back by hand where a screen was
 * started for result. It also talks to the test server over OkHttp (call, signIn), counts queued
 * Table_Sync records and drains started services. Every PlayerCommand posted on the default
 * EventBus is collected into commands, so tests can see what playback was asked for. The row
 * helpers index laid-out children, so they rely on the tall screen qualifier.
 */
package com.gartadex.app.djmix.vip.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlist.CreateNewPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments2.PersonalFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.music.app.dj.nonstop.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Helpers that drive the library screens as a user would; a tall screen lays out every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public abstract class LibraryTestBase extends AppTestBase {
    /**
     * Filled in posting order by onCommand; tests read index 0 or the last entry.
     */
    protected final List<PlayerCommand> commands = new ArrayList<>();

    /**
     * EventBus delivers on the posting thread by default, so a command posted synchronously from a
     * click is already in the list when performClick returns.
     */
    @Subscribe
    public void onCommand(PlayerCommand command) {
        commands.add(command);
    }

    @Before
    public void listen() {
        // Registered before each test, so commands from every screen the test opens are caught.
        EventBus.getDefault().register(this);
    }

    static String base() {
        // The server root is taken from the ranks endpoint by dropping "/ranks"; audio links are
        // built on it.
        return RuntimeEnvironment.getApplication().getString(R.string.ws_get_ranks).replace("/ranks", "");
    }

    static Track track(String id) {
        // Builds a track whose play link is <root>/audio/<id>.mp3 on the test server; for example,
        // t11 gives title "Track t11", fourth field "DJ t11" and link .../audio/t11.mp3.
        return new Track(id, "Track " + id, null, "DJ " + id, base() + "/audio/" + id + ".mp3");
    }

    static String call(String method, int url, String body) throws Exception {
        // The body has no media type; only POST and PUT are passed here, since OkHttp rejects a
        // body on GET.
        Request request = new Request.Builder().url(RuntimeEnvironment.getApplication().getString(url))
                .method(method, RequestBody.create(null, body)).build();
        // Returns the raw response body; a network failure throws out of the test.
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    /** Creates the user on the server and stores its id as the app's sign-in does. */
    static void signIn(String id) throws Exception {
        call("POST", R.string.ws_post_create_user, "{\"_id\":\"" + id + "\",\"user_id\":\"" + id + "\",\"display_name\":\"U\"}");
        Prefs.setUserId(id);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before idle() runs.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static <T extends Activity> T open(Class<T> type) {
        // A plain explicit intent with no extras.
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens the main screen and waits for the Genres list. */
    static MainActivity main() {
        MainActivity main = open(MainActivity.class);
        waitUntil(() -> list(main).getChildCount() > 2);
        return main;
    }

    /** Taps a row of the My music menu and opens the screen it starts. */
    static <T extends Activity> T menu(MainActivity main, int row, Class<T> type) {
        // Clicks the row in PersonalFragment's list; if no such fragment is attached nothing is
        // clicked, and the null next intent fails the check below.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PersonalFragment) {
                ((RecyclerView) f.getView().findViewById(R.id.recyclerview)).getChildAt(row).performClick();
            }
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        // Makes sure the tapped row started the expected screen, which is then built from that
        // same intent.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    static View row(Activity activity, int row) {
        return list(activity).getChildAt(row);
    }

    /**
     * Returns the index of the first laid-out row whose tvTitle equals title, or -1; row() then
     * yields null for -1, so a missing title fails at the caller's click.
     */
    static int rowOf(Activity activity, String title) {
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            if (title.contentEquals(((TextView) row(activity, i).findViewById(R.id.tvTitle)).getText())) return i;
        }
        return -1;
    }

    static String title(Activity activity, int row) {
        return ((TextView) row(activity, row).findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Opens the row's option sheet and taps one of its actions. */
    static void sheet(FragmentActivity activity, int row, int action) {
        // The option icon opens a sheet shown by a DialogFragment; idle lets it show before the
        // search below.
        row(activity, row).findViewById(R.id.imgOption).performClick();
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only a dialog that is showing is used, so dismissed sheets from earlier calls are
            // skipped; if none is showing, the action is silently not clicked.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog().isShowing()) {
                ((DialogFragment) f).getDialog().findViewById(action).performClick();
            }
        }
        idle();
    }

    /** Taps a button of the list header: 0 Cancel, 1 Delete, 2 Play or All, 3 All. */
    static void header(Activity activity, int button) {
        ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(button).performClick();
        idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String toast() {
        // String.valueOf turns an absent toast into "null", so comparisons fail instead of
        // throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** How many queued sync records start with "type action data-prefix". */
    static int synced(String prefix) {
        int count = 0;
        Cursor c = DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Sync", null);
        while (c.moveToNext()) {
            // Columns are joined with single spaces, for example "sync_type_playlist
            // sync_action_delete {...}", so a prefix can include the action and the start of the
            // data; "sync_type_playlist" alone would also match sync_type_playlist_detail rows.
            String record = c.getString(c.getColumnIndex("sync_type")) + " " + c.getString(c.getColumnIndex("sync_action")) + " " + c.getString(c.getColumnIndex("sync_data"));
            count += record.startsWith(prefix) ? 1 : 0;
        }
        c.close();
        return count;
    }

    /** Whether SyncService was started since the last call. */
    static boolean syncStarted() {
        boolean started = false;
        // Each started service is taken off the shadow queue, so a later call only sees services
        // started after this one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started |= i.getComponent().getClassName().endsWith("SyncService");
        }
        return started;
    }

    /** Creates a playlist through CreateNewPlaylistActivity started from the given screen's button. */
    static CreateNewPlaylistActivity create(FragmentActivity from, String name) {
        from.findViewById(R.id.tvCreatePlaylist).performClick();
        idle();
        // The intent that asked for a result is used both to build the create screen and to route
        // its result back.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        CreateNewPlaylistActivity create = open(CreateNewPlaylistActivity.class, request);
        return save(from, request, create, name);
    }

    /**
     * Types the name and taps Done; only if the screen then finishes is its result code passed
     * back to from, with no data, since Robolectric does not deliver it on its own.
     */
    static CreateNewPlaylistActivity save(Activity from, Intent request, CreateNewPlaylistActivity create, String name) {
        ((android.widget.EditText) create.findViewById(R.id.edtNewPlaylistName)).setText(name);
        shadowOf(create).clickMenuItem(R.id.action_done);
        idle();
        // If the screen stays open, no result is delivered.
        if (create.isFinishing()) {
            shadowOf(from).receiveResult(request, shadowOf(create).getResultCode(), null);
            idle();
        }
        return create;
    }

    /** Adds the track to the named playlist as the player's add button does. */
    static AddToPlaylistActivity addTo(Track track, String playlist) {
        // The track travels in the "PARAM_TRACK" extra; no result goes back to any caller, so
        // tests check isFinishing on the returned activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddToPlaylistActivity.class).putExtra("PARAM_TRACK", track);
        AddToPlaylistActivity add = open(AddToPlaylistActivity.class, intent);
        row(add, rowOf(add, playlist)).performClick();
        idle();
        return add;
    }

    /** Plays the track through PlayMusicService, as the lists' taps do. */
    static void play(Track track) {
        // Registers media info for the play link (3000 ms duration, no prepare delay), so
        // ShadowMediaPlayer can prepare that data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.linkPlay), new ShadowMediaPlayer.MediaInfo(3000, 0));
        PlayerCommand command = new PlayerCommand(track, PlayerCommand.CommandType.CHOOSE_START_PLAY);
        // A mutable playlist holding just this track goes with the command.
        command.playlist = new ArrayList<>(Collections.singletonList(track));
        EventBus.getDefault().post(command);
        idle();
        // Advances Robolectric's clock by 5 ms after the command has been handled.
        SystemClock.sleep(5);
    }

    /** Picks the playlist row in the AddToPlaylistActivity that the caller started, then hands the result back. */
    static AddToPlaylistActivity pick(Activity from, int row) {
        // Works like save() but for AddToPlaylistActivity: the result goes back only when the
        // picker finished.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        AddToPlaylistActivity add = open(AddToPlaylistActivity.class, request);
        row(add, row).performClick();
        idle();
        if (add.isFinishing()) {
            shadowOf(from).receiveResult(request, shadowOf(add).getResultCode(), null);
            idle();
        }
        return add;
    }
}
