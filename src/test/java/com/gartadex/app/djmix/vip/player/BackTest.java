/*
 * Drives the back key on the home screen while a long track plays, and checks the rating prompt.
 * Declining the prompt moves the task to the background. Rating five stars records the rate status
 * and brings up a second dialog. Once playback is paused, a back press shows no new dialog and
 * finishes the activity, which also shuts the service down. The steps run in a fixed order,
 * because the rate status set midway decides what later back presses do.
 */
package com.gartadex.app.djmix.vip.player;

import static com.gartadex.app.djmix.vip.models.playback.PlaybackState.EventType.DESTROY;
import static com.gartadex.app.djmix.vip.models.playback.PlayerCommand.CommandType.CHOOSE_PAUSE_OR_RESUME;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.RatingBar;

import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.models.playback.PlaybackUpdate;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.music.app.dj.nonstop.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackTest extends PlayerTestBase {

    @Test
    public void backAsksForRatingUntilGivenThenExitsOrMovesToBackWhilePlaying() throws Exception {
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A 600000 ms stream cannot end during the test, so the first two back presses happen
        // while the track is playing.
        play(serverTracks(1, 600000), 0);
        back(main);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        press(rate, DialogInterface.BUTTON_NEGATIVE);
        // Declining while a track plays must leave the activity running and only move its task to
        // the back.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
        back(main);
        rate = ShadowAlertDialog.getLatestAlertDialog();
        RatingBar stars = rate.findViewById(R.id.rateView);
        // Calls the listener directly with fromUser true, standing in for the user picking five
        // stars before the positive button is pressed.
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 5, true);
        press(rate, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Prefs.getRateStatus());
        AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
        // Rating leads to a different dialog, and dismissing it with its negative button still
        // keeps the activity open.
        assertNotSame(rate, store);
        press(store, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        send(CHOOSE_PAUSE_OR_RESUME);
        // The pause command is sent first and 1000 ms are let pass, so this back press happens
        // with nothing playing.
        advance(1000);
        back(main);
        // The latest dialog is still the store dialog, so this press opened no prompt.
        assertSame(store, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(main.isFinishing());
        // Exiting must tear everything down: a DESTROY state, a self-stopped service, no sticky
        // PlaybackUpdate left, and App.isReady false.
        assertEquals(DESTROY, last.eventType);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(EventBus.getDefault().getStickyEvent(PlaybackUpdate.class));
        assertFalse(App.isReady);
    }

    /**
     * Clicks the dialog button and then idles before the caller asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Sends both the down and the up event of the back key, as a real key press does, then idles.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
