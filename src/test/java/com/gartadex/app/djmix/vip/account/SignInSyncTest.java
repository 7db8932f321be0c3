package com.gartadex.app.djmix.vip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.music.app.dj.nonstop.R;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.fragments2.RecentFragment;
import com.gartadex.app.djmix.vip.utils.ApiClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInSyncTest extends AppTestBase {

    @After
    public void clearIdentity() {
        System.clearProperty("stub.facebook.identity");
    }

    @Test
    public void tappingAvatarSignsInAndQueuesLocalLists() {
        DatabaseManager db = DatabaseManager.getInstance();
        db.insert("Table_Favorites", new Track("t01", "A", null, "B", "x").toContentValues());
        db.insert("Table_Download", new Track("t02", "C", null, "D", "y").toContentValues());
        System.setProperty("stub.facebook.identity", "{\"id\":\"u1\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.imgAvatar).performClick();
        waitUntil(() -> screenText(main).contains("Ann Lee"));
        assertEquals("u1", Prefs.getUserId());
        assertEquals(2, db.countRows("Table_Sync", "sync_status=?", new String[]{"sync_status_pending"}));
        Intent started;
        boolean sync = false;
        while ((started = shadowOf(main).getNextStartedService()) != null) {
            sync |= started.getComponent().getClassName().equals(SyncService.class.getName());
        }
        assertTrue(sync);
    }

    @Test
    public void noIdentityCancelsSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.imgAvatar).performClick();
        idle();
        assertEquals("Login Cancel", ShadowToast.getTextOfLatestToast());
        assertEquals("", Prefs.getUserId());
    }

    @Test
    public void newUserFavouriteReachesServer() throws Exception {
        System.setProperty("stub.facebook.identity", "{\"id\":\"u2\",\"first_name\":\"Bo\",\"last_name\":\"Ng\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.imgAvatar).performClick();
        waitUntil(() -> "u2".equals(Prefs.getUserId()));
        RecyclerView list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecentFragment) list = f.getView().findViewById(R.id.recyclerview);
        }
        RecyclerView tracks = list;
        waitUntil(() -> tracks.getChildCount() > 0);
        tracks.getChildAt(0).findViewById(R.id.imgOption).performClick();
        idle();
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("trackOptionSheet");
        sheet.getDialog().findViewById(R.id.action_favorite).performClick();
        idle();
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        waitUntil(() -> DatabaseManager.getInstance().countRows("Table_Sync", null, null) == 0);
        String body = new OkHttpClient().newCall(new Request.Builder().url(ApiClient.getUserFavoriteUrl(main)).build()).execute().body().string();
        assertTrue(body.contains(((Track) sheet.getArguments().getParcelable("track")).objectId));
    }
}
