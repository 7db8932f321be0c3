/*
 * Checks how queued sync records reach the server. save writes a pending SyncRecord with a chosen
 * createdAt. runSync sends the records in creation order and removes each one the server accepts.
 * A refused record returns to pending while later records still go, and with no network all
 * records stay pending. A playlist created locally gets its server id passed on to its track rows
 * and to records still waiting.
 */
package com.gartadex.app.djmix.vip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlist.CreateNewPlaylistActivity;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.music.app.dj.nonstop.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest extends AccountTestBase {

    private static String song(String user, String id) {
        // Builds the sync_data JSON for a favourite or download, e.g. song("s3", "t01") gives
        // {"user_id":"s3","song_id":"t01"}.
        return "{\"user_id\":\"" + user + "\",\"song_id\":\"" + id + "\"}";
    }

    private static void save(String type, String action, String data, String createdAt) {
        SyncRecord r = new SyncRecord(type, action, "sync_status_pending", data);
        // createdAt is set after construction, so the order records are saved in can differ from
        // the order they are sent.
        r.createdAt = createdAt;
        r.save();
    }

    @Test
    public void recordsGoInTheOrderTheyWereMadeByTypeAndAction() throws Exception {
        serverUser("s3");
        String created = call("POST", url(R.string.ws_sync_post_create_playlist, ""), "{\"user_id\":\"s3\",\"playlist_name\":\"Old\"}");
        // list is a JSON prefix left open after the playlist id, so each record below appends its
        // own fields and closing brace; the id is result._id from the server's create reply.
        String list = "{\"user_id\":\"s3\",\"playlist_objectId\":\"" + new JSONObject(created).getJSONObject("result").getString("_id");
        // Saved in a different order from createdAt: by creation time, t01 goes at 1001, t02 at
        // 1002, then t03 is created at 1003 and deleted at 1004.
        save("sync_type_favorite", "sync_action_delete", song("s3", "t03"), "1004");
        save("sync_type_favorite", "sync_action_create", song("s3", "t03"), "1003");
        save("sync_type_download", "sync_action_create", song("s3", "t02"), "1002");
        save("sync_type_favorite", "sync_action_create", song("s3", "t01"), "1001");
        // For t04 the create at 1005 precedes the delete at 1006, leaving the playlist empty, and
        // the update at 1007 renames it New.
        save("sync_type_playlist_detail", "sync_action_delete", list + "\",\"song_id\":\"t04\",\"is_new\":false}", "1006");
        save("sync_type_playlist_detail", "sync_action_create", list + "\",\"song_id\":\"t04\",\"is_new\":true}", "1005");
        save("sync_type_playlist", "sync_action_update", list + "\",\"playlist_name\":\"New\"}", "1007");
        runSync();
        assertEquals(0, rows("Table_Sync", null));
        String favorites = call("GET", url(R.string.ws_sync_get_user_favorite, "s3"), null);
        // t01 present and t03 absent show that creation order was followed; in save order the
        // delete would run first and the later create would leave t03 in place.
        assertTrue(favorites.contains("t01") && !favorites.contains("t03"));
        assertTrue(call("GET", url(R.string.ws_sync_get_user_download, "s3"), null).contains("t02"));
        String playlists = call("GET", url(R.string.ws_sync_get_user_playlist, "s3"), null);
        // "count":0 confirms that the t04 add and remove both ran, in that order.
        assertTrue(playlists.contains("\"New\"") && playlists.contains("\"count\":0"));
    }

    @Test
    public void refusedRecordGoesBackToPendingAndTheRestGoOn() throws Exception {
        serverUser("s1");
        // The server refuses no-such-track, and although this record is the oldest, the t01 record
        // after it still goes through.
        save("sync_type_favorite", "sync_action_create", song("s1", "no-such-track"), "1001");
        save("sync_type_favorite", "sync_action_create", song("s1", "t01"), "1002");
        runSync().destroy();
        // The refused record is the only row left and is back at pending; the accepted t01 row was
        // removed.
        assertEquals(1, rows("Table_Sync", "sync_status=? AND sync_data LIKE ?", "sync_status_pending", "%no-such-track%"));
        assertEquals(1, rows("Table_Sync", null));
    }

    @Test
    public void noNetworkKeepsRecordsPending() throws Exception {
        serverUser("s1");
        save("sync_type_favorite", "sync_action_create", song("s1", "t01"), "1001");
        save("sync_type_favorite", "sync_action_create", song("s1", "t02"), "1002");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, runSync sends nothing and both rows stay pending.
        shadowOf(cm).setActiveNetworkInfo(null);
        runSync().destroy();
        assertEquals(2, rows("Table_Sync", "sync_status=?", "sync_status_pending"));
    }

    @Test
    public void createdPlaylistIdReachesPlaylistTracksAndWaitingRecords() throws Exception {
        serverUser("s2");
        CreateNewPlaylistActivity create = Robolectric.buildActivity(CreateNewPlaylistActivity.class).setup().get();
        EditText name = create.findViewById(R.id.edtNewPlaylistName);
        name.setText("Road");
        // The done action on the name field submits the playlist, which queues its create record
        // and starts a sync.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(syncStarted(create));
        Intent intent = new Intent().putExtra("PARAM_TRACK", new Track("t05", "T", null, "A", "x"));
        AddToPlaylistActivity add = Robolectric.buildActivity(AddToPlaylistActivity.class, intent).setup().get();
        RecyclerView list = add.findViewById(R.id.recyclerview);
        // Picks the first listed playlist, here Road, queuing the track add before the playlist
        // has a server id.
        list.getChildAt(0).performClick();
        assertTrue(syncStarted(add));
        runSync();
        // After sync the playlist row holds a server id, and so does the track row added before
        // that id existed.
        assertEquals(0, rows("Table_Playlist", "sync_id IS NULL"));
        assertEquals(1, rows("Table_Playlist_Detail", "sync_id IS NOT NULL"));
        assertEquals(0, rows("Table_Sync", null));
        String playlists = call("GET", url(R.string.ws_sync_get_user_playlist, "s2"), null);
        // The greedy .* before "_id" keeps the last _id in the reply, which with one playlist is
        // that playlist's id.
        String id = playlists.replaceAll(".*\"_id\":\"([^\"]+)\".*", "$1");
        // The :playlist_objectId placeholder in the detail URL is replaced by that id.
        assertTrue(call("GET", url(R.string.ws_sync_get_user_playlist_detail, "s2").replace(":playlist_objectId", id), null).contains("t05"));
    }
}
