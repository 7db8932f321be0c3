/*
 * Drives the library screens (main list sheet, player, favorites, downloads, history, playlists)
 * through the LibraryTestBase helpers, then checks the rows left in DatabaseManager tables, the
 * toast shown and the records queued in Table_Sync. Several tests first put data on the test
 * server with call() and signIn() and then open a screen, so the screen has to import that data.
 * Downloads need external storage set to mounted, and playlist work needs a signed-in user id, so
 * each test sets these itself before opening screens.
 */
package com.gartadex.app.djmix.vip.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;

import com.gartadex.app.djmix.vip.activities.download.DownloadActivity;
import com.gartadex.app.djmix.vip.activities.favorite.FavoriteActivity;
import com.gartadex.app.djmix.vip.activities.history.HistoryActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.activities.playlist.CreateNewPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlist.PlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlistdetail.PlaylistDetailActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.download.DownloadManager;
import com.gartadex.app.djmix.vip.fragments.playlistdetail.PlaylistDetailFragment;
import com.gartadex.app.djmix.vip.models.PlaylistLocal;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.music.app.dj.nonstop.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LibraryRulesTest extends LibraryTestBase {
    /**
     * Counts only the rows whose objectId equals the given id, so a check stays scoped to one
     * track even when the table holds several.
     */
    static int rows(String table, String objectId) {
        return DatabaseManager.getInstance().countRows(table, "objectId=?", new String[]{objectId});
    }

    @Test
    public void favouriteAndDownloadAreRefusedTheSecondTime() {
        // The download half of this test needs mounted external storage, so it is set before any
        // screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = main();
        // Favouriting row 0 twice from its option sheet must end with a refusal toast and a single
        // favorite row.
        sheet(main, 0, R.id.action_favorite);
        sheet(main, 0, R.id.action_favorite);
        assertEquals(text(R.string.msg_track_already_in_favorite), toast());
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Favorites", null, null));

        // Created before play() posts its start command, so the service exists when PlayerActivity
        // then opens on t11.
        Robolectric.buildService(PlayMusicService.class).create();
        play(track("t11"));
        PlayerActivity player = open(PlayerActivity.class);
        player.findViewById(R.id.btnFavorite).performClick();
        assertEquals(text(R.string.msg_add_track_to_favorite_success), toast());
        player.findViewById(R.id.btnFavorite).performClick();
        assertEquals(text(R.string.msg_track_already_in_favorite), toast());
        // The player's button goes through the same duplicate check: two taps leave one
        // Table_Favorites row for t11.
        assertEquals(1, rows("Table_Favorites", "t11"));

        // The test waits for the success toast before the second request, so the repeat is checked
        // against a finished download rather than one still running.
        sheet(main, 1, R.id.action_download);
        waitUntil(() -> text(R.string.msg_download_success).equals(toast()));
        sheet(main, 1, R.id.action_download);
        assertEquals(text(R.string.msg_download_exist), toast());
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Download", null, null));
    }

    @Test
    public void downloadFailsWithoutStorageOrServerFile() {
        // Storage has not been set to mounted in this test, so the download is refused with the
        // no-SD-card toast and no row is written.
        DownloadManager.getInstance().download(track("t12"));
        assertEquals(text(R.string.msg_sdcard_not_found), toast());
        assertEquals(0, rows("Table_Download", "t12"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // x99 has a link under the test server's audio path but no file behind it, so the fetch
        // fails.
        Track missing = new Track("x99", "Missing", null, "DJ", base() + "/audio/x99.mp3");
        DownloadManager.getInstance().download(missing);
        waitUntil(() -> text(R.string.msg_download_error).equals(toast()));
        assertFalse(new File(missing.getLocalPath()).exists());
        // After the failure there is no file at the local path, and the test expects one
        // Table_Download row that still has status 'downloading'.
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Download", "status='downloading'", null));
    }

    @Test
    public void importedDownloadIsFetchedFromItsSheet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("dl7");
        // The download record exists only on the server for dl7, so DownloadActivity has to import
        // it.
        call("POST", R.string.ws_sync_post_create_download, "{\"user_id\":\"dl7\",\"song_id\":\"t18\"}");
        DownloadActivity downloads = open(DownloadActivity.class);
        // "1 tracks" together with a trailing "0%" shows the imported row listed but not yet
        // fetched to the device.
        waitUntil(() -> screenText(downloads).contains("1 tracks") && screenText(downloads).endsWith("0%\n"));
        sheet(downloads, 0, R.id.action_download);
        waitUntil(() -> text(R.string.msg_download_success).equals(toast()));
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Download", "status='download_success'", null));
        assertFalse(screenText(downloads).contains("0%"));
        // Fetching an imported download must queue no download sync record.
        assertEquals(0, synced("sync_type_download"));
    }

    @Test
    public void selectionCountsGateButtonsAndCancelledDeleteKeepsRow() {
        // Inserted directly, so the later assertions can expect t13 at row 0 and t14 at row 1.
        for (String id : new String[]{"t13", "t14", "t15"}) {
            DatabaseManager.getInstance().insert("Table_Favorites", track(id).toContentValues());
        }
        FavoriteActivity fav = open(FavoriteActivity.class);
        ViewGroup buttons = fav.findViewById(R.id.container);
        fav.findViewById(R.id.tvSelection).performClick();
        // With nothing selected, header buttons 1 (Delete) and 2 (Play) must not take clicks.
        assertFalse(buttons.getChildAt(1).isClickable() || buttons.getChildAt(2).isClickable());
        // Tapping row 2, then row 0, then row 2 again toggles row 2 off, leaving only row 0
        // selected; the header then shows a count of 1 and Play becomes clickable.
        row(fav, 2).performClick();
        row(fav, 0).performClick();
        row(fav, 2).performClick();
        assertTrue(screenText(fav).startsWith("Favorites\n1\n") && buttons.getChildAt(2).isClickable());
        // Play posts one PlayerCommand whose playlist holds only the selected track, t13.
        header(fav, 2);
        assertEquals(1, commands.get(0).playlist.size());
        assertEquals("t13", commands.get(0).track.objectId);

        // The first delete dialog is closed through a button other than the positive one, so t13
        // must survive, while the confirmed delete of row 1 removes t14.
        sheet(fav, 0, R.id.action_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-2).performClick();
        sheet(fav, 1, R.id.action_delete);
        confirm();
        assertEquals(1, rows("Table_Favorites", "t13"));
        assertEquals(0, rows("Table_Favorites", "t14"));
    }

    @Test
    public void deleteDismissedWithBackLeavesTheRowOutOfTheNextDelete() throws Exception {
        // Playlists need a signed-in user, so one is created on the server first.
        signIn("bk10");
        PlaylistActivity playlists = open(PlaylistActivity.class);
        create(playlists, "Keep");
        create(playlists, "Drop");
        // Back dismisses the delete dialog for "Keep"; the next confirmed delete, of "Drop", must
        // remove only "Drop", so the dismissed request is not carried into it.
        sheet(playlists, rowOf(playlists, "Keep"), R.id.action_delete);
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        sheet(playlists, rowOf(playlists, "Drop"), R.id.action_delete);
        confirm();
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Playlist", "name=?", new String[]{"Keep"}));
        assertNull(DatabaseManager.getInstance().getPlaylistByName("Drop"));

        for (String id : new String[]{"t13", "t14"}) {
            DatabaseManager.getInstance().insert("Table_Favorites", track(id).toContentValues());
        }
        // The same check on favorites: a dismissed delete on row 0, then a confirmed delete on row
        // 1.
        FavoriteActivity fav = open(FavoriteActivity.class);
        sheet(fav, 0, R.id.action_delete);
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        sheet(fav, 1, R.id.action_delete);
        confirm();
        assertEquals(1, rows("Table_Favorites", "t13"));
        assertEquals(0, rows("Table_Favorites", "t14"));

        for (String id : new String[]{"t15", "t16"}) {
            DatabaseManager.getInstance().insert("Table_Histories", track(id).toContentValues());
        }
        HistoryActivity history = open(HistoryActivity.class);
        // On the history screen the selection control opens a dialog; after backing out of it,
        // deleting row 0 must leave exactly one of the two rows.
        history.findViewById(R.id.tvSelection).performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        sheet(history, 0, R.id.action_delete);
        confirm();
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Histories", null, null));
    }

    @Test
    public void signedOutUserAddsTrackToAPlaylistOnTheDevice() {
        // No user is signed in, and the playlist exists only on the device.
        DatabaseManager.getInstance().insert("Table_Playlist", new PlaylistLocal("Solo", "2024-01-01 10:00").toContentValues());
        // The picker finishes after the pick, and the track must land in the playlist the test
        // looks up by id 1, the only playlist row inserted.
        assertTrue(addTo(track("t19"), "Solo").isFinishing());
        assertTrue(DatabaseManager.getInstance().isInPlaylist(1, "t19"));
        // An add made while signed out must queue no playlist-detail sync record.
        assertEquals(0, synced("sync_type_playlist_detail"));
    }

    @Test
    public void playlistOpenedWhileTheLastOneIsFetchedKeepsEachTheirTracks() throws Exception {
        signIn("sw11");
        // Creates "Road" on the server for sw11 with t07 in it; the server id is kept for the
        // Prefs check below.
        String id = new JSONObject(call("POST", R.string.ws_sync_post_create_playlist, "{\"user_id\":\"sw11\",\"playlist_name\":\"Road\"}")).getJSONObject("result").getString("_id");
        call("PUT", R.string.ws_sync_put_edit_playlist_detail, "{\"user_id\":\"sw11\",\"playlist_objectId\":\"" + id + "\",\"song_id\":\"t07\",\"is_new\":true}");
        PlaylistActivity playlists = open(PlaylistActivity.class);
        waitUntil(() -> screenText(playlists).contains("Road"));
        create(playlists, "Empty");
        // t06 is added on the device, so before any server fetch Road shows one track.
        addTo(track("t06"), "Road");
        List<Runnable> held = new ArrayList<>();
        // From here AsyncTasks are collected in held instead of run, so the detail screen's server
        // fetch for Road stays pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        row(playlists, rowOf(playlists, "Road")).performClick();
        PlaylistDetailActivity detail = open(PlaylistDetailActivity.class, shadowOf(playlists).getNextStartedActivityForResult().intent);
        assertEquals(1, list(detail).getChildCount());

        // Switching the same fragment to "Empty" while Road's fetch is pending must show no rows.
        PlaylistLocal road = DatabaseManager.getInstance().getPlaylistByName("Road");
        ((PlaylistDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.fragment))
                .loadPlaylist(DatabaseManager.getInstance().getPlaylistByName("Empty").id, null);
        idle();
        assertEquals(0, list(detail).getChildCount());
        // Running the held tasks finishes Road's fetch: t07 is stored under Road (two detail rows
        // in all) and Road's id is recorded in Prefs followed by ';', while the late result must
        // not replace the Empty list on screen.
        held.forEach(Runnable::run);
        idle();
        assertTrue(DatabaseManager.getInstance().isInPlaylist(road.id, "t07"));
        assertEquals(2, DatabaseManager.getInstance().countRows("Table_Playlist_Detail", null, null));
        assertEquals(id + ";", Prefs.getUserPlaylistDetail());
        assertEquals(0, list(detail).getChildCount());
    }

    @Test
    public void playlistNeedsSignedInUser() {
        // Without sign-in, the create button shows the login toast and starts no activity.
        PlaylistActivity playlists = open(PlaylistActivity.class);
        playlists.findViewById(R.id.tvCreatePlaylist).performClick();
        assertEquals(text(R.string.msg_login_require), toast());
        assertNull(shadowOf(playlists).getNextStartedActivity());
    }

    @Test
    public void syncedPlaylistQueuesRenameAndDeleteForServer() throws Exception {
        signIn("rs5");
        // Road exists on the server, so its local copy carries a server object id; "Local" is
        // created on the device only.
        call("POST", R.string.ws_sync_post_create_playlist, "{\"user_id\":\"rs5\",\"playlist_name\":\"Road\"}");
        PlaylistActivity playlists = open(PlaylistActivity.class);
        waitUntil(() -> screenText(playlists).contains("Road"));
        create(playlists, "Local");
        addTo(track("t16"), "Road");

        // Rename goes through CreateNewPlaylistActivity started for result, and save() hands that
        // result back to the list.
        sheet(playlists, rowOf(playlists, "Road"), R.id.action_rename);
        Intent request = shadowOf(playlists).getNextStartedActivityForResult().intent;
        save(playlists, request, open(CreateNewPlaylistActivity.class, request), "Trip");
        // The prefix runs up to the opening quote of playlist_objectId plus "p", so it matches
        // exactly one update record whose object id starts with p.
        assertEquals(1, synced("sync_type_playlist sync_action_update {\"user_id\":\"rs5\",\"playlist_objectId\":\"p"));
        // Drains the queue of started services, so the later syncStarted() reports only what the
        // delete starts.
        syncStarted();
        playlists.findViewById(R.id.tvSelection).performClick();
        // Header 2 selects all, header 1 deletes, and the dialog is then confirmed.
        header(playlists, 2);
        header(playlists, 1);
        confirm();
        assertEquals(1, synced("sync_type_playlist sync_action_delete {\"user_id\":\"rs5\",\"playlist_objectId\":\"p"));
        assertTrue(syncStarted());
        // Deleting the playlists also removes their track rows, including t16's row under Road.
        assertEquals(0, DatabaseManager.getInstance().countRows("Table_Playlist_Detail", null, null));
    }

    @Test
    public void failedImportIsTriedAgainNextTime() throws Exception {
        // The id is stored without creating the user on the server, so the first favorites import
        // fails.
        Prefs.setUserId("late6");
        FavoriteActivity first = open(FavoriteActivity.class);
        // Real time passes for the failing request before the queued main-thread work is run.
        Thread.sleep(500);
        idle();
        // A failed import leaves the favorite status unset, so the next open tries again.
        assertFalse(Prefs.getUserFavoriteStatus());
        signIn("late6");
        call("POST", R.string.ws_sync_post_create_favorite, "{\"user_id\":\"late6\",\"song_id\":\"t17\"}");
        FavoriteActivity again = open(FavoriteActivity.class);
        // Once the user and a server favorite exist, reopening imports it and sets the status.
        waitUntil(() -> screenText(again).contains("1 tracks"));
        assertTrue(Prefs.getUserFavoriteStatus());
    }
}
