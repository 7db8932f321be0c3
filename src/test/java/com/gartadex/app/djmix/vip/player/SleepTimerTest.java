/*
 * Checks the settings screen's sleep timer from start to finish. The minutes are set with the plus
 * and minus buttons and by typed text, and the switch turns the timer on. When the time is up,
 * playback pauses and the switch is stored as off in Prefs.
 */
package com.gartadex.app.djmix.vip.player;

import static org.junit.Assert.*;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.gartadex.app.djmix.vip.activities.setting.SettingActivity;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.music.app.dj.nonstop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest extends PlayerTestBase {

    @Test
    public void sleepTimerPausesWhenTimeIsUpAndSwitchesOff() throws Exception {
        startService();
        play(serverTracks(1, 600000), 0);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        EditText minutes = settings.findViewById(R.id.edtSchedule);
        View plus = settings.findViewById(R.id.imgIncreaseSchedule), minus = settings.findViewById(R.id.imgDecreaseSchedule);
        // From the screen's starting value, one plus click shows 30.
        plus.performClick();
        assertEquals("30", minutes.getText().toString());
        settings.findViewById(R.id.switchSchedule).performClick();
        assertTrue(Prefs.getScheduleStatus());
        // Text that is not a number is refused on Done, and the field falls back to the last
        // accepted value, 30.
        minutes.setText("9x");
        minutes.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("30", minutes.getText().toString());
        minutes.setText("2");
        minutes.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("2", Prefs.getScheduleTime());
        // Two minus clicks from 2 give 1 and then stay at 1, so the field never goes below 1.
        minus.performClick();
        minus.performClick();
        assertEquals("1", minutes.getText().toString());
        // Plus then minus ends at 1 again, and the stored value follows the field.
        plus.performClick();
        minus.performClick();
        assertEquals("1", Prefs.getScheduleTime());
        // With the timer at 1, playback must still run after 50000 of advanced time and must have
        // stopped by 65000, a window that brackets one minute. Reaching that point also switches
        // the schedule off.
        advance(50000);
        assertTrue(player.isPlaying());
        advance(15000);
        assertFalse(player.isPlaying());
        assertFalse(Prefs.getScheduleStatus());
    }
}
