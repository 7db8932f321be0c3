/*
 * Launches the app from the splash screen. It checks that the splash leads to a main screen with
 * four tabs and a started service, and that the Genres label appears.
 */
package com.gartadex.app.djmix.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gartadex.app.djmix.vip.activities.SplashActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.music.app.dj.nonstop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest extends AppTestBase {

    @Test
    public void splashOpensMainScreenWithFourTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the paused main looper four seconds of virtual time ahead, so that the splash's
        // timed steps have run before its next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The recorded intent is replayed into a new controller, because Robolectric only records
        // started activities and does not launch them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertNotNull(shadowOf(main).getNextStartedService());
        // Polled rather than checked once, since the label may depend on work outside the main
        // looper.
        waitUntil(() -> screenText(main).contains("Genres"));
        System.out.println("--- main screen ---\n" + screenText(main));
    }
}
