/*
 * Shared base for Robolectric tests. Before each case it makes sure the REST server is running;
 * after each case it resets static singletons by reflection. It also offers helpers that drive the
 * main looper and read the text on screen.
 */
package com.gartadex.app.djmix.vip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBilling;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.download.DownloadManager;
import com.gartadex.app.djmix.vip.utils.admob.ConfigPrefs;
import com.gartadex.app.djmix.vip.utils.admob.UsingAppTimer;
import com.google.firebase.messaging.FirebaseMessaging;
import com.music.app.dj.nonstop.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/**
 * Starts the stand-in REST server once per test JVM, on the port that the app's own ws_* strings
 * name, and clears the app's singletons after each case so that the next App starts clean.
 */
public abstract class AppTestBase {
    /**
     * Static, so the server outlives each test instance and is reused by every later case in the
     * same JVM.
     */
    private static ApiServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            // The port is read from the app's own ws_get_ranks URL, so the app's requests reach
            // this server without any change to its strings.
            String url = RuntimeEnvironment.getApplication().getString(R.string.ws_get_ranks);
            server = ApiServer.start(Uri.parse(url).getPort());
        }
    }

    @After
    public void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{EventBus.class, DatabaseManager.class, ConfigPrefs.class, DownloadManager.class}) {
            // EventBus holds its default object in a field named defaultInstance, the other
            // classes in one named instance. Setting them to null drops the objects the previous
            // case left behind.
            Field f = c.getDeclaredField(c == EventBus.class ? "defaultInstance" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Activities of a finished case are never stopped, so the use timer forgets them.
        Field started = UsingAppTimer.class.getDeclaredField("startedActivities");
        started.setAccessible(true);
        started.setInt(UsingAppTimer.getInstance(), 0);
        // Owned purchases and messaging topics are emptied so that one case's purchases or
        // subscriptions cannot show up in the next.
        PlayStoreBilling.clearPurchases();
        FirebaseMessaging.getInstance().topics.clear();
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: AsyncTask work runs on real threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Gives up with a test failure after ten seconds of wall time. Each round idles the looper
        // first, so results posted from background threads are delivered before the check, then
        // sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text of every shown TextView below the activity's content, top to bottom. */
    protected static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole. The walk is depth-first, empty texts are left out, and each text ends
        // with a newline.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
