/*
 * Counts foreground usage in one-second ticks, kept in the persisted CURRENT_TOTAL_USING_APP_TIME
 * counter, so the count carries across app launches. A Handler posts a tick every 1000 ms, and
 * each tick increments the counter and checks it against the remote threshold, which defaults to
 * 120. Once the threshold is reached it sets the flag that AdUtils.showInterstitialAd checks, and
 * it stops ticking. Activities passed to bindToLifecycle report start and stop events, and
 * resetAndStart clears the counter and flag and begins a new interval.
 */
package com.gartadex.app.djmix.vip.utils.admob;

import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class UsingAppTimer implements LifecycleObserver {
    private static final UsingAppTimer instance = new UsingAppTimer();

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, and
     * every tick runs on that thread.
     */
    private Handler handler = new Handler();
    private int startedActivities = 0;

    private UsingAppTimer() {
    }

    private boolean isUnderAdTimeLimit(){
        int usingTime = ConfigPrefs.getInstance().get(ConfigPrefs.CURRENT_TOTAL_USING_APP_TIME, Integer.class);
        int usingTimeFromRemote = ConfigPrefs.getInstance().get(ConfigPrefs.REMOTE_USING_APP_TIME_CAN_DISPLAY_INTERSTITIAL_AD, Integer.class);
        // Example: a remote value of 0 becomes 120, so a counter of 119 is still under the limit
        // and a counter of 120 is not.
        if(usingTimeFromRemote <= 0){
            usingTimeFromRemote = 120; //default is 120 ticks of one second
        }
        return usingTime < usingTimeFromRemote;
    }

    public static UsingAppTimer getInstance(){
        return instance;
    }

    private void incrementUsingTime(){
        int usingTime = ConfigPrefs.getInstance().get(ConfigPrefs.CURRENT_TOTAL_USING_APP_TIME, Integer.class);
        usingTime++;
        Log.i("UsingAppTimer", "Increment using app time counter to:" + String.valueOf(usingTime));
        ConfigPrefs.getInstance().put(ConfigPrefs.CURRENT_TOTAL_USING_APP_TIME, usingTime);
    }

    private void startCounting() {
        // Dropping pending ticks first keeps a single tick chain even though every start event
        // calls this method, at the cost of losing any partly elapsed second.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            incrementUsingTime();

            if (isUnderAdTimeLimit()) {
                startCounting();
            }
            else {
                Log.i("UsingAppTimer", "Enough using time, enable interstitial ad flag.");
                ConfigPrefs.getInstance().put(ConfigPrefs.ENOUGH_USING_APP_TIME_TO_DISPLAY_AD, true);
                // Counting resumes at the next start event, which adds one tick, finds the limit
                // still reached, sets the flag again and stops.
                stopCounting();
            }
        }, 1000);
    }

    private void stopCounting() {
        handler.removeCallbacksAndMessages(null);
        Log.i("UsingAppTimer", "Stop count using time");
    }


    public void bindToLifecycle(AppCompatActivity activity) {
        // Registers the shared singleton, so start and stop counts are summed across all bound
        // activities.
        activity.getLifecycle().addObserver(instance);
    }

    public void resetAndStart(){
        ConfigPrefs.getInstance().put(ConfigPrefs.ENOUGH_USING_APP_TIME_TO_DISPLAY_AD, false);
        ConfigPrefs.getInstance().put(ConfigPrefs.CURRENT_TOTAL_USING_APP_TIME, 0);
        startCounting();
    }
    // Counting stops only when the last started bound activity stops, that is when the app
    // leaves the foreground; another activity's start may come before this one's stop.
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onActivityStop() {
        if (--startedActivities == 0) {
            stopCounting();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onActivityStart() {
        startedActivities++;
        startCounting();
    }
}
