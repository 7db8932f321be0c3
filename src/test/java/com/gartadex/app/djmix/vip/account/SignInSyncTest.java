/*
 * Checks sign-in from the main screen's avatar and the sync that sign-in starts. signIn puts a
 * JSON identity in a system property, taps the avatar and waits until the full name shows on
 * screen. clearIdentity removes that property after every test, so a test that sets none sees a
 * cancelled sign-in. Favourites and downloads stored locally at sign-in are queued as pending rows
 * in Table_Sync. A favourite added afterwards reaches the server once runSync empties the queue.
 */
package com.gartadex.app.djmix.vip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments2.RecentFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.music.app.dj.nonstop.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInSyncTest extends AccountTestBase {

    @After
    public void clearIdentity() {
        System.clearProperty("stub.facebook.identity");
    }

    private static MainActivity signIn(String id, String first, String last) {
        // The identity carries id, first_name and last_name; signing in as ("u1", "Ann", "Lee")
        // stores u1 as the user id and shows "Ann Lee".
        System.setProperty("stub.facebook.identity", "{\"id\":\"" + id + "\",\"first_name\":\"" + first + "\",\"last_name\":\"" + last + "\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.imgAvatar).performClick();
        // The name appearing on screen is the sign that sign-in has finished, since it completes
        // after the click returns.
        waitUntil(() -> screenText(main).contains(first + " " + last));
        return main;
    }

    @Test
    public void tappingAvatarSignsInAndQueuesLocalLists() {
        DatabaseManager db = DatabaseManager.getInstance();
        db.insert("Table_Favorites", new Track("t01", "A", null, "B", "x").toContentValues());
        db.insert("Table_Download", new Track("t02", "C", null, "D", "y").toContentValues());
        MainActivity main = signIn("u1", "Ann", "Lee");
        assertEquals("u1", Prefs.getUserId());
        // One favourite and one download inserted before sign-in give the 2 pending sync rows.
        assertEquals(2, rows("Table_Sync", "sync_status=?", "sync_status_pending"));
        assertTrue(syncStarted(main));
    }

    @Test
    public void noIdentityCancelsSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.imgAvatar).performClick();
        idle();
        assertEquals("Login Cancel", ShadowToast.getTextOfLatestToast());
        // A cancelled sign-in leaves the user id as the empty string.
        assertEquals("", Prefs.getUserId());
    }

    @Test
    public void newUserFavouriteReachesServer() throws Exception {
        MainActivity main = signIn("u2", "Bo", "Ng");
        // Sign-in already started a sync, and this result is dropped so the later assertion is
        // about the favourite action.
        syncStarted(main);
        RecyclerView list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The track list sits in the RecentFragment among the main screen's fragments; list
            // stays null if that fragment is absent.
            if (f instanceof RecentFragment) list = f.getView().findViewById(R.id.recyclerview);
        }
        // list is reassigned in the loop, so it is copied into a variable the lambda below is
        // allowed to capture.
        RecyclerView tracks = list;
        waitUntil(() -> tracks.getChildCount() > 0);
        tracks.getChildAt(0).findViewById(R.id.imgOption).performClick();
        idle();
        // The option sheet is found by its fragment tag, and its arguments hold the track it was
        // opened for.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("trackOptionSheet");
        sheet.getDialog().findViewById(R.id.action_favorite).performClick();
        idle();
        assertTrue(syncStarted(main));
        runSync();
        // An empty Table_Sync means every queued record was sent and removed.
        assertEquals(0, rows("Table_Sync", null));
        String favorites = call("GET", url(R.string.ws_sync_get_user_favorite, "u2"), null);
        // The server's favourites must hold the objectId of the very track the sheet acted on.
        assertTrue(favorites.contains(((Track) sheet.getArguments().getParcelable("track")).objectId));
    }
}
