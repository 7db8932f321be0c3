/*
 * Checks the play queue across the home list and the player screen. A track is played from the
 * home list, and two more are added through each row's option sheet. The player's playlist sheet
 * is then used to jump to a row, delete a row, step back and forward, and clear the queue. The
 * home activity stays alive the whole time, so its list can still add to the queue while the
 * player screen is open. getChildAt only sees rows that have been laid out, so the tall h1000dp
 * screen keeps every row clicked by index present as a child.
 */
package com.gartadex.app.djmix.vip.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.models.Track;
import com.music.app.dj.nonstop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class QueueTest extends PlayerTestBase {

    @Test
    public void queueAddRemoveAndSheetPlaysTappedTrack() throws Exception {
        ArrayList<Track> t = serverTracks(30, 60000);
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // Rows 0 to 2 are clicked below, so the test waits until the home list has at least three
        // rows as children.
        waitUntil(() -> list.getChildCount() > 2);
        // Tapping row 0 plays it, and the checks below show it becomes the first queue entry; the
        // two adds then bring the queue to 1 + 2 = 3.
        list.getChildAt(0).performClick();
        advance(200);
        addToQueue(main, list, 1);
        addToQueue(main, list, 2);
        assertEquals(3, queue().size());
        main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().performClick();
        // Robolectric records a started activity without running it, so the recorded intent is
        // built into a PlayerActivity here; main stays alive and adds to the queue again later.
        Intent open = shadowOf(main).getNextStartedActivity();
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        screen.findViewById(R.id.btnViewPlaylist).performClick();
        advance(300);
        RecyclerView rows = screen.findViewById(R.id.coordinatorLayout).findViewById(R.id.recyclerview);
        // The sheet lists the whole queue, t[0], t[1] and t[2], with t[0] marked as playing.
        assertEquals(3, rows.getChildCount());
        assertCurrentRow(rows, 0, t.get(0).title);

        // Tapping a row jumps straight to that entry, so the playing mark moves from index 0 to
        // index 2.
        rows.getChildAt(2).performClick();
        advance(200);
        assertEquals(t.get(2).title, current().title);
        assertCurrentRow(rows, 2, t.get(2).title);
        // Row 0 is not current, so its delete button is visible. Removing t[0] leaves t[1] and
        // t[2], which shifts the playing t[2] to index 1.
        rows.getChildAt(0).findViewById(R.id.btnDeleteOne).performClick();
        idle();
        assertEquals(2, rows.getChildCount());
        assertEquals(t.get(1).title, queue().get(0).title);
        // Previous from t[2] at index 1 lands on t[1] at index 0, which shows the shift caused by
        // the delete was taken into account.
        screen.findViewById(R.id.btnPrev).performClick();
        advance(200);
        assertEquals(t.get(1).title, current().title);
        assertCurrentRow(rows, 0, t.get(1).title);
        // Nothing is asserted after Next; the clear below only checks that whatever is playing is
        // kept.
        screen.findViewById(R.id.btnNext).performClick();
        advance(200);

        // Clear all drops every entry except the playing one, and assertSame shows the kept entry
        // is the very object current() returns.
        screen.findViewById(R.id.btnClearAll).performClick();
        idle();
        assertEquals(1, rows.getChildCount());
        assertEquals(1, queue().size());
        assertSame(current(), queue().get(0));
        // An add from the home list, which is still open, reaches the player's list at once and
        // grows it to two rows.
        addToQueue(main, list, 0);
        assertEquals(2, rows.getChildCount());
        // Next then moves to the entry that was just appended, t[0].
        screen.findViewById(R.id.btnNext).performClick();
        advance(200);
        assertEquals(t.get(0).title, current().title);
    }

    /**
     * Opens the row's option sheet and picks its add-to-queue action. The idle after the first
     * click is needed because a dialog fragment is added by a transaction that commits later, and
     * without it findFragmentByTag would return null.
     */
    private static void addToQueue(MainActivity main, RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.imgOption).performClick();
        idle();
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("trackOptionSheet");
        sheet.getDialog().findViewById(R.id.action_add_to_playing).performClick();
        idle();
    }

    /**
     * Checks every row, not only the current one. Only the row at index may use the selected title
     * colour and hide its delete button as INVISIBLE; every other row must show it, and the row at
     * index must carry title.
     */
    private static void assertCurrentRow(RecyclerView rows, int index, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.tvTitle);
            boolean current = i == index;
            assertEquals(current, name.getCurrentTextColor() == ContextCompat.getColor(rows.getContext(), R.color.tv_cate_selected));
            assertEquals(current ? View.INVISIBLE : View.VISIBLE, rows.getChildAt(i).findViewById(R.id.btnDeleteOne).getVisibility());
        }
        assertEquals(title, ((TextView) rows.getChildAt(index).findViewById(R.id.tvTitle)).getText().toString());
    }
}
