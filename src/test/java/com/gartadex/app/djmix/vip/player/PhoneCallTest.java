/*
 * Sends phone-state broadcasts and checks that a ringing call and an off-hook call both pause a
 * playing track. Going back to idle does not resume playback. Otherwise the toggle command sent
 * afterwards would pause it, and the next assertion would fail.
 */
package com.gartadex.app.djmix.vip.player;

import static com.gartadex.app.djmix.vip.models.playback.PlaybackState.EventType.PAUSE;
import static com.gartadex.app.djmix.vip.models.playback.PlayerCommand.CommandType.CHOOSE_PAUSE_OR_RESUME;
import static org.junit.Assert.*;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest extends PlayerTestBase {

    @Test
    public void incomingAndOutgoingCallsPausePlayback() throws Exception {
        startService();
        // A 600000 ms track cannot end while the calls are simulated.
        play(serverTracks(1, 600000), 0);
        call(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(player.isPlaying());
        assertEquals(PAUSE, last.eventType);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        send(CHOOSE_PAUSE_OR_RESUME);
        assertTrue(player.isPlaying());
        call(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(player.isPlaying());
        // Ends on idle, so the phone state is back to its resting value when the test finishes.
        call(TelephonyManager.EXTRA_STATE_IDLE);
    }

    /**
     * Broadcasts the state through the application context, then idles so the receiver has handled
     * it before the caller asserts.
     */
    private static void call(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }
}
