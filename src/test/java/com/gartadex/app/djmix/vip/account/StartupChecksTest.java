/*
 * Checks what happens at app start. Fetched remote config decides whether an update dialog appears
 * and which store listing its button opens. Defaults reach the config when nothing is fetched. The
 * main screen asks for storage permission either at once or through a snackbar when a rationale is
 * due. startFromSplash moves the clock four seconds so the splash starts the main screen, then
 * builds that screen from the intent the splash started.
 */
package com.gartadex.app.djmix.vip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.gartadex.app.djmix.vip.activities.SplashActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.utils.admob.ConfigPrefs;
import com.music.app.dj.nonstop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest extends AccountTestBase {

    /** Starts the app at its splash and opens the main screen that the splash starts. */
    private static MainActivity startFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Four seconds of clock let the splash's delayed start of the main screen run before its
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    @Test
    public void fetchedNewerStoreVersionOffersTheFetchedListing() {
        // store_version_code 4 is above the default of 3 asserted in the next test, and that is
        // why an update is offered; app_package names the listing the button opens.
        System.setProperty("stub.remoteconfig", "{\"store_version_code\":\"4\",\"app_package\":\"com.example.newer\"}");
        MainActivity main;
        // Clearing in finally keeps a failed start from carrying the fetched values into later
        // tests.
        try {
            main = startFromSplash();
        } finally {
            System.clearProperty("stub.remoteconfig");
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.need_update), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        // The store intent uses the fetched app_package, not this app's own package.
        assertEquals("market://details?id=com.example.newer", store.getDataString());
    }

    @Test
    public void withNothingFetchedDefaultsReachConfigAndNoUpdateIsOffered() {
        startFromSplash();
        ConfigPrefs config = ConfigPrefs.getInstance();
        // Version 3 offers no update while 4 above did, and 120 is the seconds of use after which
        // an interstitial is shown.
        assertEquals(3, (int) config.get(ConfigPrefs.REMOTE_STORE_VERSION_CODE, Integer.class));
        assertEquals(120, (int) config.get(ConfigPrefs.REMOTE_USING_APP_TIME_CAN_DISPLAY_INTERSTITIAL_AD, Integer.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void mainScreenAsksForStorageWithSnackbarWhenRationaleIsDue() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // With a rationale due, nothing is requested at start; the request waits for the snackbar
        // action.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertTrue(screenText(main).contains("write external storage"));
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The snackbar action's click is what issues the storage request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void mainScreenAsksForStorageAtOnceWithoutRationale() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a rationale, the request is already made during setup, with no idle needed.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }
}
