/*
 * Exercises the online screens against the test server: the Genres, Charts and Trend tabs of
 * MainActivity, search, and RankDetailActivity. Tests open screens with Robolectric, scroll lists
 * to trigger paging, switch the shadow network on and off, and read the PlayerCommand events
 * collected from the default EventBus to see what playback was requested. Server counters are read
 * back over OkHttp from the recent-tracks endpoint to confirm that play, download and love reports
 * arrived. One test swaps the JVM-wide ProxySelector and restores it in a finally block.
 */
package com.gartadex.app.djmix.vip.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.AppTestBase;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.activities.search.SearchActivity;
import com.gartadex.app.djmix.vip.fragments.BaseListFragment;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.ApiClient;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.views.RankMonthsContainer;
import com.music.app.dj.nonstop.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest extends AppTestBase {
    /**
     * Every PlayerCommand posted on the default EventBus during a test, in posting order.
     */
    private final List<PlayerCommand> commands = new ArrayList<>();

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onCommand(PlayerCommand command) {
        commands.add(command);
    }

    /**
     * Builds MainActivity and moves its ViewPager to the given tab; the tests use 0 for Genres, 1
     * for Charts and 2 for Trend.
     */
    private static MainActivity main(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(tab);
        idle();
        return main;
    }

    private static Fragment tab(MainActivity main, int i) {
        // The tests read this fragment's view and assert that it is shown, so getItem must return
        // the fragment attached to the pager.
        return ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getItem(i);
    }

    private static RecyclerView list(View root) {
        return root.findViewById(R.id.recyclerview);
    }

    private static int count(View root) {
        // Counts adapter items rather than laid-out children, so rows off screen are included.
        return list(root).getAdapter().getItemCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(View root, int position) {
        // Advances the main looper by 50 ms so pending layout runs;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // then fails with a NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list(root).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void scrollDown(View root) {
        // At most 300 steps of 20 px (6000 px in all), stopping once the list cannot scroll
        // further; each step idles so the list's load-more can fire.
        for (int i = 0; i < 300 && list(root).canScrollVertically(1); i++) {
            list(root).scrollBy(0, 20);
            idle();
        }
    }

    private static RankDetailActivity opened(Activity from) {
        // The click must have started RankDetailActivity; it is built from that intent and awaited
        // until its list has rows.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(RankDetailActivity.class.getName(), next.getComponent().getClassName());
        RankDetailActivity detail = Robolectric.buildActivity(RankDetailActivity.class, next).setup().get();
        waitUntil(() -> count(detail.getWindow().getDecorView()) > 0);
        return detail;
    }

    private static JSONObject serverTrack(String id) throws Exception {
        String url = ApiClient.getRecentTracksUrl(App.getInstance(), "all", 100, 0);
        // Fetches the recent-tracks list from the server and scans it in order for the id.
        JSONArray all = new JSONObject(new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string()).getJSONArray("result");
        // The scan has no upper bound, so an id that is not in the result ends in a JSONException
        // from getJSONObject once the index passes the end.
        for (int i = 0; ; i++) {
            if (all.getJSONObject(i).getString("_id").equals(id)) return all.getJSONObject(i);
        }
    }

    private static int serverCount(String id, String counter) {
        // Wraps checked exceptions so the call can sit inside a waitUntil lambda.
        try {
            return serverTrack(id).getInt(counter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens the genres tab's category sheet and taps one category. */
    private static void pickCategory(View genres, int category) {
        // No idle follows the category click, so callers wait for the reload themselves.
        genres.findViewById(R.id.tvCategorySelect).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(category).performClick();
    }

    private static void setOnline(boolean online) {
        // A connected Wi-Fi network means online; a null active network means offline.
        shadowOf((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void genresTabPagesNewestFiltersByCategoryAndPlaysTappedTrack() {
        View genres = tab(main(0), 0).getView();
        // The first page holds 30 tracks; scrolling to the end fetches the next page and brings
        // the total to 40.
        waitUntil(() -> count(genres) == 30);
        assertEquals("Dubstep Midnight Drop", text(row(genres, 0), R.id.tvTitle));
        scrollDown(genres);
        waitUntil(() -> count(genres) == 40);

        // Nonstop narrows the list to 6 tracks and relabels the header.
        pickCategory(genres, R.id.rlNonstop);
        waitUntil(() -> count(genres) == 6);
        assertEquals("Nonstop", text(genres, R.id.tvCategoryLabel));
        // Tapping row 1 posts CHOOSE_START_PLAY for that same track, whose cateId is 1.
        row(genres, 1).performClick();
        assertEquals(PlayerCommand.CommandType.CHOOSE_START_PLAY, commands.get(0).type);
        assertEquals(1, commands.get(0).track.cateId);
        assertEquals(text(row(genres, 1), R.id.tvTitle), commands.get(0).track.title);

        // Going back to All reloads from the first page: 30 rows and the "Newest" label.
        pickCategory(genres, R.id.rlAll);
        waitUntil(() -> count(genres) == 30);
        assertEquals("Newest", text(genres, R.id.tvCategoryLabel));
    }

    @Test
    public void afterRecreateTheShownGenresTabTakesTheCategoryPick() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // After recreate, the pager's fragment for tab 0 must be the visible one and must still
        // react to a category pick.
        controller.recreate();
        View genres = tab(controller.get(), 0).getView();
        assertTrue(genres.isShown());
        pickCategory(genres, R.id.rlNonstop);
        waitUntil(() -> count(genres) == 6);
        assertEquals("Nonstop", text(genres, R.id.tvCategoryLabel));
    }

    @Test
    public void chartsTabShowsTopSongAndChartsEachTileOpeningItsRanking() {
        MainActivity main = main(1);
        BaseListFragment charts = (BaseListFragment) tab(main, 1);
        // The views are read only after dataLoaded shows the charts data has arrived.
        waitUntil(() -> charts.dataLoaded);
        View v = charts.getView();
        assertEquals("Nonstop Morning Rush", text(v.findViewById(R.id.rankSong), R.id.tvTitle));
        v.findViewById(R.id.imgPlay).performClick();
        assertEquals("Nonstop Morning Rush", commands.get(0).track.title);

        RankMonthsContainer m = v.findViewById(R.id.rankMonthContainer);
        // Two ranking tiles plus twelve month tiles; each opens RankDetailActivity, whose fab
        // posts the full ranking.
        View[] tiles = {v.findViewById(R.id.rankPlay), v.findViewById(R.id.rankDownload), m.monthItem1, m.monthItem2, m.monthItem3,
                m.monthItem4, m.monthItem5, m.monthItem6, m.monthItem7, m.monthItem8, m.monthItem9, m.monthItem10, m.monthItem11, m.monthItem12};
        for (View tile : tiles) {
            tile.performClick();
            opened(main).findViewById(R.id.fab).performClick();
            List<Track> ranking = commands.get(commands.size() - 1).playlist;
            // Up to the first three titles of the played ranking must match the tile's tvRank1 to
            // tvRank3; Math.min keeps a shorter ranking from being read past its end.
            for (int i = 0; i < Math.min(3, ranking.size()); i++) {
                assertEquals(text(tile, new int[]{R.id.tvRank1, R.id.tvRank2, R.id.tvRank3}[i]), ranking.get(i).title);
            }
        }
    }

    @Test
    public void trendTabPagesPlaylistsOpensOneAndPlaysItWhole() {
        MainActivity main = main(2);
        View trend = tab(main, 2).getView();
        // The first page holds 7 playlists and one scroll brings the count to 10; the second
        // scroll brings row 9 into view for row().
        waitUntil(() -> count(trend) == 7);
        scrollDown(trend);
        waitUntil(() -> count(trend) == 10);
        scrollDown(trend);
        assertEquals("Deep and Soulful House", text(row(trend, 9), R.id.tvTitle));
        row(trend, 9).performClick();
        // The detail lists the playlist's 4 tracks, and its fab plays all of them, starting with
        // the first.
        RankDetailActivity detail = opened(main);
        waitUntil(() -> count(detail.getWindow().getDecorView()) == 4);
        detail.findViewById(R.id.fab).performClick();
        assertEquals(4, commands.get(0).playlist.size());
        assertEquals("Deep House Sunset", commands.get(0).track.title);
    }

    @Test
    public void searchListsMatchesFromKeyboardOrMenuAndSendsNoEmptyQuery() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View root = search.getWindow().getDecorView();
        EditText input = search.findViewById(R.id.edtSearch);
        input.setText("house");
        // The keyboard search action and the search menu item both run the query, and each returns
        // 6 rows; the "kai" results start with author "DJ Kai".
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> count(root) == 6);
        input.setText("kai");
        shadowOf(search).clickMenuItem(R.id.action_search_now);
        waitUntil(() -> count(root) == 6 && text(row(root, 0), R.id.tvAuthor).equals("DJ Kai"));
        // An empty query must not start loading and must clear the previous 6 results, from the
        // adapter at once and from the laid-out rows after idle.
        input.setText("");
        shadowOf(search).clickMenuItem(R.id.action_search_now);
        assertFalse(((BaseListFragment) search.getSupportFragmentManager().findFragmentById(R.id.searchFragment)).loading);
        assertEquals(0, count(root));
        idle();
        assertEquals(0, list(root).getChildCount());
    }

    @Test
    public void categoryPickedAfterAnOfflineLoadMoreShowsOnlyItsTracks() {
        MainActivity main = main(0);
        BaseListFragment recent = (BaseListFragment) tab(main, 0);
        View genres = recent.getView();
        waitUntil(() -> count(genres) == 30);
        // The load-more triggered by scrollDown runs while the network is reported offline.
        setOnline(false);
        scrollDown(genres);
        setOnline(true);
        // Picking Nonstop once back online must show exactly its 6 tracks, with no page left over
        // from the failed load-more.
        pickCategory(genres, R.id.rlNonstop);
        waitUntil(() -> !recent.loading);
        assertEquals(6, count(genres));
    }

    @Test
    public void retryAfterAFailedLoadMoreAppendsTheMissedPage() {
        MainActivity main = main(0);
        BaseListFragment recent = (BaseListFragment) tab(main, 0);
        View genres = recent.getView();
        waitUntil(() -> count(genres) == 30);
        ProxySelector direct = ProxySelector.getDefault();
        // Every connection is sent through a proxy at a local port, so the load-more request fails
        // while the first 30 rows stay.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            scrollDown(genres);
            waitUntil(() -> !recent.loading);
        } finally {
            // The default selector is JVM-wide, so it is put back even if the scroll throws.
            ProxySelector.setDefault(direct);
        }
        // The snackbar's retry requests the missed page again, bringing the list to 40.
        main.findViewById(R.id.snackbar_action).performClick();
        waitUntil(() -> !recent.loading);
        assertEquals(40, count(genres));
    }

    @Test
    public void startStoresNewestVersionAndPlayDownloadLoveCountUpOnServer() throws Exception {
        main(0);
        SharedPreferences prefs = App.getInstance().getSharedPreferences(Prefs.PREFS_FILE, Context.MODE_PRIVATE);
        // Opening the main screen stores the newest version the server reports (2) and a market
        // URL built from the package name.
        waitUntil(() -> prefs.getInt(Prefs.APPLICATION_NEWEST_VERSION, 0) == 2);
        assertEquals("market://details?id=" + App.packageName, prefs.getString(Prefs.APPLICATION_NEWEST_URL, ""));

        JSONObject before = serverTrack("t05");
        // Each counter name passed to reportPlayback must raise that server counter by exactly one
        // over the value read before.
        for (String counter : new String[]{"playTime", "downloadTime", "love"}) {
            AppUtils.reportPlayback(App.getInstance(), new Track(before), counter);
            waitUntil(() -> serverCount("t05", counter) == before.optInt(counter) + 1);
        }
    }

    @Test
    public void offlineScreensShowNoConnectionAndRetryLoadsOnceOnline() {
        setOnline(false);
        // Main opens on Charts and is then moved to Trend, so each of the three tabs has been
        // created while offline.
        MainActivity main = main(1);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The rank detail is also opened with a playlist extra while offline.
        Intent rank = new Intent(main, RankDetailActivity.class).putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 1, "Top", "Charts", ""));
        RankDetailActivity detail = Robolectric.buildActivity(RankDetailActivity.class, rank).setup().get();
        View[] screens = {tab(main, 0).getView(), tab(main, 1).getView(), tab(main, 2).getView(), search.getWindow().getDecorView(), detail.getWindow().getDecorView()};
        // Each of the five screens must show the error layout with the no-connection message.
        for (View screen : screens) {
            assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutError).getVisibility());
            assertEquals(main.getString(R.string.msg_error_no_connection), text(screen, R.id.tvError));
        }
        setOnline(true);
        for (View screen : screens) {
            // Tapping each screen's error icon retries the load.
            screen.findViewById(R.id.imgError).performClick();
        }
        // Charts is awaited through dataLoaded and left out of the row loop; the other four must
        // show rows and hide the error layout.
        waitUntil(() -> ((BaseListFragment) tab(main, 1)).dataLoaded);
        for (View screen : new View[]{screens[0], screens[2], screens[3], screens[4]}) {
            waitUntil(() -> count(screen) > 1);
            assertEquals(View.GONE, screen.findViewById(R.id.layoutError).getVisibility());
        }
    }

    @Test
    public void roamingConnectionStillLoadsTheLists() {
        // A roaming mobile connection must count as online: no error layout, and the first 30 rows
        // load.
        NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        roaming.setRoaming(true);
        shadowOf((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(roaming);
        View genres = tab(main(0), 0).getView();
        assertEquals(View.GONE, genres.findViewById(R.id.layoutError).getVisibility());
        waitUntil(() -> count(genres) == 30);
    }

    @Test
    public void searchWithoutMatchShowsEmptyStateUntilAQueryMatches() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View root = search.getWindow().getDecorView();
        EditText input = search.findViewById(R.id.edtSearch);
        input.setText("zzz");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "zzz" matches nothing, so the error layout shows the empty-result message; a matching
        // query then hides it and shows 4 rows.
        waitUntil(() -> root.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
        assertEquals(search.getString(R.string.msg_empty_result), text(root, R.id.tvError));
        input.setText("trance");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> count(root) == 4);
        assertEquals(View.GONE, root.findViewById(R.id.layoutError).getVisibility());
    }

    @Test
    public void unknownTrendingPlaylistShowsLoadErrorWithRetry() throws Exception {
        // A playlist id that the server does not know.
        PlaylistOnline gone = new PlaylistOnline(new JSONObject("{\"_id\":\"gone\",\"title\":\"Gone\"}"), App.getInstance());
        RankDetailActivity detail = Robolectric.buildActivity(RankDetailActivity.class,
                new Intent(App.getInstance(), RankDetailActivity.class).putExtra("EXTRA_PLAYLIST_INFO", gone)).setup().get();
        // The detail must show the track-information error and a try-again label, with no rows.
        waitUntil(() -> screenText(detail).contains(detail.getString(R.string.msg_get_track_information_error)));
        assertTrue(screenText(detail).contains(detail.getString(R.string.lbl_btn_try_again)));
        assertEquals(0, count(detail.getWindow().getDecorView()));
    }

    @Test
    public void rankingWithoutPlaylistOpensEmptyAndUnknownTypeShowsLoadError() {
        // Without the playlist extra, the detail opens with an empty list.
        RankDetailActivity empty = Robolectric.buildActivity(RankDetailActivity.class).setup().get();
        idle();
        assertEquals(0, count(empty.getWindow().getDecorView()));
        // A playlist of a kind the screen does not handle must end in the track-information error.
        PlaylistOnline unknown = new PlaylistOnline("2", 15, "Unknown", "", "");
        RankDetailActivity detail = Robolectric.buildActivity(RankDetailActivity.class,
                new Intent(App.getInstance(), RankDetailActivity.class).putExtra("EXTRA_PLAYLIST_INFO", unknown)).setup().get();
        waitUntil(() -> screenText(detail).contains(detail.getString(R.string.msg_get_track_information_error)));
    }

    @Test
    public void onlyTracksWithAWebLinkAreCountedOnServer() throws Exception {
        JSONObject before = serverTrack("t09");
        Track local = new Track(before);
        // Pointing linkPlay at the local path makes this copy a device-only track, whose playTime
        // report must not be counted.
        local.linkPlay = local.getLocalPath();
        AppUtils.reportPlayback(App.getInstance(), local, "playTime");
        AppUtils.reportPlayback(App.getInstance(), new Track(before), "love");
        // Waiting for the love count first gives the earlier playTime report time to reach the
        // server before playTime is checked as unchanged.
        waitUntil(() -> serverCount("t09", "love") == before.optInt("love") + 1);
        assertEquals(before.getInt("playTime"), serverCount("t09", "playTime"));
    }
}
