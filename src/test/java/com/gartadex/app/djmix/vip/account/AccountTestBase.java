/*
 * Adds helpers for account tests on top of AppTestBase: raw HTTP calls to the server, registering
 * a user both in Prefs and on the server, counting database rows, reading banner visibility, and
 * running SyncService by hand. The interstitial count is zeroed before each case so a test can
 * count shows from zero.
 */
package com.gartadex.app.djmix.vip.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.network.http.HttpConfig;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.music.app.dj.nonstop.R;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/** Helpers for the account tests: server calls and users, banners, and SyncService starts and runs. */
abstract class AccountTestBase extends AppTestBase {

    @Before
    public void resetAdCount() {
        InterstitialAd.shownCount = 0;
    }

    /** The visibility of every banner below the view. */
    static List<Integer> banners(View view, List<Integer> out) {
        // Depth-first, so banners come out in layout order. Hidden parents are not skipped, unlike
        // in screenText.
        if (view instanceof AdView) out.add(view.getVisibility());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            banners(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static String call(String method, String url, String body) throws Exception {
        Request.Builder b = new Request.Builder().url(url);
        // Without a body the builder keeps its default GET, and method is ignored.
        if (body != null) b.method(method, RequestBody.create(HttpConfig.MEDIA_TYPE, body));
        // Runs on the calling thread and returns the raw response text whatever the status code.
        return new OkHttpClient().newCall(b.build()).execute().body().string();
    }

    static void serverUser(String id) throws Exception {
        Prefs.setUserId(id);
        // The same id goes into Prefs and into the create-user call, so the app and the server
        // refer to the same user.
        call("POST", url(R.string.ws_post_create_user, id), "{\"user_id\":\"" + id + "\"}");
    }

    static String url(int res, String userId) {
        // Every occurrence of :user_id in the endpoint string is replaced by userId.
        return RuntimeEnvironment.getApplication().getString(res).replace(":user_id", userId);
    }

    static int rows(String table, String where, String... args) {
        // With no args, null is passed as the selection arguments rather than an empty array.
        return DatabaseManager.getInstance().countRows(table, where, args.length == 0 ? null : args);
    }

    /** Whether SyncService was started since the last look (Robolectric keeps one app-wide record). */
    static boolean syncStarted(Activity activity) {
        boolean sync = false;
        // The loop keeps going after a match, so every recorded start, including other services',
        // is consumed.
        for (Intent i; (i = Shadows.shadowOf(activity).getNextStartedService()) != null; ) {
            sync |= i.getComponent().getClassName().equals(SyncService.class.getName());
        }
        return sync;
    }

    /** Starts SyncService as the system would and waits until it has gone through its queue. */
    static ServiceController<SyncService> runSync() {
        // No start flags and start id 1 are passed, as for a first start. waitUntil then fails the
        // test if the service has not stopped itself within ten seconds.
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        waitUntil(() -> Shadows.shadowOf(service.get()).isStoppedBySelf());
        return service;
    }
}
