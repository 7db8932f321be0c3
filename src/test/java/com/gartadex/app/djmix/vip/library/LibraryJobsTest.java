/*
 * Exercises the library screens end to end: favourites, history, playlists and their tracks,
 * downloads, settings, importing a signed-in user's server lists, and a combined new-user walk.
 * Each test acts through screen taps and option sheets. It then checks visible text,
 * DatabaseManager row counts, queued sync records counted by synced, and the last PlayerCommand in
 * commands, which holds what playback was asked to do. count and last are small readers over the
 * database and that command list. pickLanguage drives the language picker and hands its result
 * back to the settings screen.
 */
package com.gartadex.app.djmix.vip.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.gartadex.app.djmix.vip.activities.download.DownloadActivity;
import com.gartadex.app.djmix.vip.activities.favorite.FavoriteActivity;
import com.gartadex.app.djmix.vip.activities.history.HistoryActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.language.LanguageActivity;
import com.gartadex.app.djmix.vip.activities.playlist.CreateNewPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlist.PlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlistdetail.PlaylistDetailActivity;
import com.gartadex.app.djmix.vip.activities.setting.SettingActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.utils.admob.ConfigPrefs;
import com.google.firebase.messaging.FirebaseMessaging;
import com.music.app.dj.nonstop.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

public class LibraryJobsTest extends LibraryTestBase {
    /**
     * Counts every row of the table, with no selection.
     */
    static int count(String table) {
        return DatabaseManager.getInstance().countRows(table, null, null);
    }

    /**
     * Returns the newest command; List.get throws IndexOutOfBoundsException when none has been
     * recorded.
     */
    static PlayerCommand last(java.util.List<PlayerCommand> commands) {
        return commands.get(commands.size() - 1);
    }

    @Test
    public void favouritesAddListSelectPlayAndDelete() throws Exception {
        signIn("fav1");
        MainActivity main = main();
        String a = title(main, 0), b = title(main, 1);
        sheet(main, 0, R.id.action_favorite);
        sheet(main, 1, R.id.action_favorite);
        // Only the latest toast is read, the one from the second favourite.
        assertEquals(text(R.string.msg_add_track_to_favorite_success), toast());
        // One favourite create record per sheet action is queued for fav1, hence 2.
        assertEquals(2, synced("sync_type_favorite sync_action_create {\"user_id\":\"fav1\""));
        assertTrue(syncStarted());
        FavoriteActivity fav = menu(main, 3, FavoriteActivity.class);
        // The favourites list keeps add order, so the header text is followed directly by track a.
        assertTrue(screenText(fav).contains("2 tracks\nSelect\n" + a));
        assertTrue(screenText(fav).contains(b));

        // The long click on row 1 starts selection and the click on row 0 adds to it, so the title
        // line then shows 2 selected.
        row(fav, 1).performLongClick();
        row(fav, 0).performClick();
        assertTrue(screenText(fav).startsWith("Favorites\n2\n"));
        // Header action 2 plays the selection, and the queued playlist keeps list order: a first,
        // then b.
        header(fav, 2);
        assertEquals(Arrays.asList(a, b), Arrays.asList(last(commands).playlist.get(0).title, last(commands).playlist.get(1).title));

        sheet(fav, 0, R.id.action_play);
        assertEquals(a, last(commands).track.title);
        // Deleting through the sheet needs the confirm dialog before a leaves the list.
        sheet(fav, 0, R.id.action_delete);
        confirm();
        assertFalse(screenText(fav).contains(a));

        // Result dropped so the assertion at the end refers only to the bulk delete.
        syncStarted();
        // Selection mode, then header actions 3 and 1 with a confirm, removes the remaining
        // favourite, as the zero count proves.
        fav.findViewById(R.id.tvSelection).performClick();
        header(fav, 3);
        header(fav, 1);
        confirm();
        assertEquals(0, count("Table_Favorites"));
        assertTrue(screenText(fav).contains("0 tracks"));
        // Two delete records: one for a from the sheet, one for b from the bulk delete.
        assertEquals(2, synced("sync_type_favorite sync_action_delete {\"user_id\":\"fav1\""));
        assertTrue(syncStarted());
    }

    @Test
    public void historyNewestFirstWithSheetAndDeleteAll() {
        // The three plays below are what fill the history, read after the service is created.
        Robolectric.buildService(PlayMusicService.class).create();
        for (String id : new String[]{"t03", "t04", "t05"}) {
            play(track(id));
        }
        HistoryActivity history = open(HistoryActivity.class);
        // Newest first: t05, played last, heads the list.
        assertTrue(screenText(history).contains("3 tracks\nDelete all\nTrack t05\nDJ t05\nTrack t04\nDJ t04\nTrack t03"));
        // In newest-first order row 1 is t04, and the play command carries that track.
        sheet(history, 1, R.id.action_play);
        assertEquals("t04", last(commands).track.objectId);
        // Deleting row 0 removes t05 and leaves t04 at the top with 2 tracks.
        sheet(history, 0, R.id.action_delete);
        confirm();
        assertTrue(screenText(history).contains("2 tracks\nDelete all\nTrack t04"));
        history.findViewById(R.id.tvSelection).performClick();
        confirm();
        assertEquals(0, count("Table_Histories"));
        assertTrue(screenText(history).contains("0 tracks"));
    }

    @Test
    public void playlistsCreateRenameCountAndDelete() throws Exception {
        signIn("pl3");
        PlaylistActivity playlists = open(PlaylistActivity.class);
        // A name of only spaces counts as empty, so it is refused with a toast and the create
        // screen stays open.
        assertFalse(create(playlists, "   ").isFinishing());
        assertEquals(text(R.string.msg_playlist_cannot_empty), toast());
        for (String name : new String[]{"Road", "Gym", "X", "Y"}) {
            assertTrue(create(playlists, name).isFinishing());
        }
        // Gym already exists, so the repeat is refused and only the 4 accepted names queue create
        // records.
        assertFalse(create(playlists, "Gym").isFinishing());
        assertEquals(text(R.string.msg_create_playlist_exist), toast());
        assertEquals(4, synced("sync_type_playlist sync_action_create {\"user_id\":\"pl3\""));
        assertTrue(syncStarted());

        sheet(playlists, rowOf(playlists, "Road"), R.id.action_rename);
        Intent request = shadowOf(playlists).getNextStartedActivityForResult().intent;
        // Renaming reuses the create screen with the request intent, and save returns the new name
        // Run to the playlists screen.
        save(playlists, request, open(CreateNewPlaylistActivity.class, request), "Run");
        addTo(track("t01"), "Run");
        playlists = open(PlaylistActivity.class);
        // The list shows the count as "1 tracks", with no singular form.
        assertTrue(screenText(playlists).contains("Run\n1 tracks"));

        // Gym goes by the sheet, X and Y by a selection delete, so 4 - 1 - 2 leaves only Run.
        sheet(playlists, rowOf(playlists, "Gym"), R.id.action_delete);
        confirm();
        row(playlists, rowOf(playlists, "X")).performLongClick();
        row(playlists, rowOf(playlists, "Y")).performClick();
        header(playlists, 1);
        confirm();
        assertEquals(1, count("Table_Playlist"));
        assertEquals("Run", DatabaseManager.getInstance().getPlaylistByName("Run").name);
    }

    @Test
    public void playlistTracksListSelectPlayAndDelete() throws Exception {
        signIn("pd4");
        PlaylistActivity playlists = open(PlaylistActivity.class);
        create(playlists, "Mix");
        addTo(track("t06"), "Mix");
        addTo(track("t07"), "Mix");
        // The detail screen is started for a result, and that result is later handed back to
        // refresh the count on this list.
        row(playlists, 0).performClick();
        Intent request = shadowOf(playlists).getNextStartedActivityForResult().intent;
        PlaylistDetailActivity detail = open(PlaylistDetailActivity.class, request);
        assertTrue(screenText(detail).contains("Mix\n2 tracks\nSelect\nTrack t06\nDJ t06\nTrack t07"));

        detail.findViewById(R.id.tvSelection).performClick();
        // Header actions 3 then 2 play every track, so the play command holds both.
        header(detail, 3);
        header(detail, 2);
        assertEquals(2, last(commands).playlist.size());
        // The long click selects t06 alone, and header action 1 with a confirm deletes it, leaving
        // t07.
        row(detail, 0).performLongClick();
        header(detail, 1);
        confirm();
        assertTrue(screenText(detail).contains("1 tracks\nSelect\nTrack t07"));
        assertEquals(1, synced("sync_type_playlist_detail sync_action_delete"));
        detail.onBackPressed();
        // The result is passed back to the playlists screen by hand, and only after that does it
        // show 1 track.
        shadowOf(playlists).receiveResult(request, shadowOf(detail).getResultCode(), null);
        idle();
        assertTrue(screenText(playlists).contains("Mix\n1 tracks"));
    }

    @Test
    public void addToPlaylistRefusesTrackAlreadyThereAndTellsCaller() throws Exception {
        signIn("ap5");
        create(open(PlaylistActivity.class), "Chill");
        // Inserted straight into the table, so this favourite queues no sync record.
        DatabaseManager.getInstance().insert("Table_Favorites", track("t08").toContentValues());
        FavoriteActivity fav = open(FavoriteActivity.class);
        // Result dropped so the check below refers to the playlist add.
        syncStarted();
        sheet(fav, 0, R.id.action_add_to_playlist);
        // pick returns the add-to-playlist screen, which finishes on success; Chill, the only
        // playlist, has id 1.
        assertTrue(pick(fav, 0).isFinishing());
        assertEquals(text(R.string.msg_add_track_to_playlist_success), toast());
        assertTrue(DatabaseManager.getInstance().isInPlaylist(1, "t08"));
        assertEquals(1, synced("sync_type_playlist_detail sync_action_create"));
        assertTrue(syncStarted());

        sheet(fav, 0, R.id.action_add_to_playlist);
        // Adding the same track again keeps the screen open, shows the already-there toast and
        // leaves one row.
        assertFalse(pick(fav, 0).isFinishing());
        assertEquals(text(R.string.msg_track_already_in_playlist), toast());
        assertEquals(1, count("Table_Playlist_Detail"));
    }

    @Test
    public void downloadStoresFileUpdatesListPlaysAndDeletes() throws Exception {
        // The download writes its file only while external storage reports mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Track track = track("t02");
        DatabaseManager.getInstance().insert("Table_Favorites", track.toContentValues());
        DownloadActivity downloads = open(DownloadActivity.class);
        FavoriteActivity fav = open(FavoriteActivity.class);
        sheet(fav, 0, R.id.action_download);
        // The download completes after the tap returns, so the success toast is polled for.
        waitUntil(() -> text(R.string.msg_download_success).equals(toast()));

        File file = new File(track.getLocalPath());
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory() + "/DJ Music/"));
        // The file is as long as the body served at linkPlay, so the whole download was saved.
        assertEquals(new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(track.linkPlay).build()).execute().body().bytes().length, file.length());
        // The download row's link_play now holds the local file path, with status
        // download_success.
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Download", "status=? AND link_play=?", new String[]{"download_success", file.getPath()}));
        Notification n = shadowOf((NotificationManager) fav.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Track t02\n" + text(R.string.msg_download_success), shadowOf(n).getContentTitle() + "\n" + shadowOf(n).getContentText());
        // The downloads screen was opened before the download and still lists it, so it refreshes
        // on its own.
        assertTrue(screenText(downloads).contains("1 tracks\nSelect\nTrack t02\nDJ t02\n"));

        row(downloads, 0).performClick();
        // Playing a downloaded row plays the local file path rather than the remote link.
        assertEquals(file.getPath(), last(commands).track.linkPlay);
        sheet(downloads, 0, R.id.action_delete);
        confirm();
        // Deleting through the sheet removes both the file and its row.
        assertFalse(file.exists());
        assertEquals(0, count("Table_Download"));
    }

    @Test
    public void settingsLanguageBackgroundAndNewTrackTopic() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        assertTrue(screenText(controller.get()).contains("Language\nEnglish\n"));
        // Language row 1 stores vi and rebuilds the settings screen in that language, and a main
        // screen opened afterwards uses it too.
        SettingActivity settings = pickLanguage(controller, 1);
        assertEquals("vi", Prefs.getLanguage());
        assertTrue(screenText(settings).startsWith("Cài đặt\nHẹn giờ tắt (phút)\n"));
        assertTrue(screenText(settings).contains("Ngôn ngữ\nTiếng Việt\n"));
        assertTrue(screenText(open(MainActivity.class)).startsWith("Thể loại\nBảng xếp hạng\nThịnh hành\nNhạc của tôi\n"));
        // Row 0 brings the screens back to English.
        settings = pickLanguage(controller, 0);
        assertTrue(screenText(settings).startsWith("Settings\nSleep timer (minutes)\n"));
        assertTrue(screenText(settings).contains("Language\nEnglish\n"));

        // The background option shows the building toast and nothing else.
        settings.findViewById(R.id.sbBackground).performClick();
        assertEquals(text(R.string.msg_building_function), toast());
        CompoundButton notify = settings.findViewById(R.id.sbNotifyGenre);
        // Each toggle subscribes to or leaves the new_track topic and stores pref_sub_new_track to
        // match, so two clicks return to no topics and false.
        notify.performClick();
        idle();
        assertTrue(FirebaseMessaging.getInstance().topics.contains("new_track"));
        assertTrue(ConfigPrefs.getInstance().get("pref_sub_new_track", Boolean.class));
        notify.performClick();
        idle();
        assertTrue(FirebaseMessaging.getInstance().topics.isEmpty());
        assertFalse(ConfigPrefs.getInstance().get("pref_sub_new_track", Boolean.class));
    }

    /** Picks a language from the settings screen and returns the screen rebuilt on its return. */
    private static SettingActivity pickLanguage(ActivityController<SettingActivity> controller, int row) {
        controller.get().findViewById(R.id.rlLanguage).performClick();
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        LanguageActivity language = open(LanguageActivity.class, request);
        shadowOf((ListView) language.findViewById(R.id.lvLanguage)).performItemClick(row);
        // The result is delivered between pause and resume, and the screen is read again from
        // controller.get() so any rebuilt instance is returned.
        controller.pause();
        shadowOf(controller.get()).receiveResult(request, shadowOf(language).getResultCode(), null);
        controller.resume();
        idle();
        return controller.get();
    }

    @Test
    public void signedInUserListsAreImportedOnce() throws Exception {
        signIn("im8");
        // Server lists are filled before any list screen opens; the playlist with an empty name is
        // left out on import, as "1 playlists" shows.
        call("POST", R.string.ws_sync_post_create_favorite, "{\"user_id\":\"im8\",\"song_id\":\"t05\"}");
        call("POST", R.string.ws_sync_post_create_download, "{\"user_id\":\"im8\",\"song_id\":\"t06\"}");
        call("POST", R.string.ws_sync_post_create_playlist, "{\"user_id\":\"im8\",\"playlist_name\":\"\"}");
        String id = new JSONObject(call("POST", R.string.ws_sync_post_create_playlist, "{\"user_id\":\"im8\",\"playlist_name\":\"Road\"}")).getJSONObject("result").getString("_id");
        call("PUT", R.string.ws_sync_put_edit_playlist_detail, "{\"user_id\":\"im8\",\"playlist_objectId\":\"" + id + "\",\"song_id\":\"t07\",\"is_new\":true}");

        FavoriteActivity fav = open(FavoriteActivity.class);
        // Each screen shows the imported item under its server title, polled because the import
        // completes asynchronously.
        waitUntil(() -> screenText(fav).contains("1 tracks\nSelect\nViet Mix Saigon Lights"));
        DownloadActivity downloads = open(DownloadActivity.class);
        waitUntil(() -> screenText(downloads).contains("1 tracks\nSelect\nViet Mix River Flow"));
        PlaylistActivity playlists = open(PlaylistActivity.class);
        waitUntil(() -> screenText(playlists).contains("1 playlists\nSelect\nRoad"));
        row(playlists, 0).performClick();
        PlaylistDetailActivity detail = open(PlaylistDetailActivity.class, shadowOf(playlists).getNextStartedActivityForResult().intent);
        waitUntil(() -> screenText(detail).contains("1 tracks\nSelect\nDeep House Sunset"));

        // A favourite added on the server after the first import is not pulled in: the list still
        // shows 1 track.
        call("POST", R.string.ws_sync_post_create_favorite, "{\"user_id\":\"im8\",\"song_id\":\"t09\"}");
        FavoriteActivity again = open(FavoriteActivity.class);
        // The pause gives any background import time to finish before idle runs the main queue.
        Thread.sleep(500);
        idle();
        assertTrue(screenText(again).contains("1 tracks"));
    }

    @Test
    public void newUserMakesPlaylistFromTwoListsPlaysItAndDownloadsOne() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("new9");
        MainActivity main = main();
        String a = title(main, 0), b = title(main, 1);
        // Menu positions used here: 2 opens playlists, 3 favourites, 4 downloads.
        PlaylistActivity playlists = menu(main, 2, PlaylistActivity.class);
        create(playlists, "Party");
        // Track a is added to Party from the main sheet; b is favourited and then added from the
        // favourites list, so Party holds a, then b.
        sheet(main, 0, R.id.action_add_to_playlist);
        pick(main, 0);
        assertEquals(text(R.string.msg_add_track_to_playlist_success), toast());
        sheet(main, 1, R.id.action_favorite);
        FavoriteActivity fav = menu(main, 3, FavoriteActivity.class);
        sheet(fav, 0, R.id.action_add_to_playlist);
        pick(fav, 0);

        playlists = menu(main, 2, PlaylistActivity.class);
        row(playlists, 0).performClick();
        PlaylistDetailActivity detail = open(PlaylistDetailActivity.class, shadowOf(playlists).getNextStartedActivityForResult().intent);
        assertTrue(screenText(detail).contains("Party\n2 tracks\nSelect\n" + a));
        row(detail, 0).performClick();
        // Tapping row 0 plays a and queues the whole playlist, with b second.
        assertEquals(Arrays.asList(a, b), Arrays.asList(last(commands).track.title, last(commands).playlist.get(1).title));

        sheet(main, 0, R.id.action_download);
        waitUntil(() -> text(R.string.msg_download_success).equals(toast()));
        assertTrue(screenText(menu(main, 4, DownloadActivity.class)).contains("1 tracks\nSelect\n" + a));
        // The download from the main sheet queues one download create record for new9.
        assertEquals(1, synced("sync_type_download sync_action_create {\"user_id\":\"new9\""));
    }
}
