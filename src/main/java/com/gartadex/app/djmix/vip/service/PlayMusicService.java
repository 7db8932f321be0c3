/*
 * Runs music playback in a foreground service driven by PlayerCommand events from EventBus, all
 * dispatched through handleCommand. Starting a track resets one shared MediaPlayer and prepares it
 * asynchronously; onPrepared then starts playback and a once-per-second progress chain. Each state
 * change is published as a PlaybackState and also as a sticky PlaybackUpdate. The notification is
 * rebuilt from the shared track, artwork and player fields, and its buttons arrive as broadcasts
 * routed to the same toggle, next, previous and close methods. A phone call pauses playback, and a
 * sleep timer counts seconds in Prefs until it pauses.
 */
package com.gartadex.app.djmix.vip.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.receiver.PhoneStateReceiver;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.playback.PlaybackState;
import com.gartadex.app.djmix.vip.models.playback.PlaybackUpdate;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.music.app.dj.nonstop.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayMusicService extends Service {
    /**
     * Actions are prefixed with the package name, and both the filter in registerReceivers and the
     * notification PendingIntents use these exact strings, so they must stay in step.
     */
    public static final String ACTION_NOTIFICATION_PLAY_PAUSE = App.packageName + ".ACTION_NOTIFICATION_PLAY_PAUSE";
    public static final String ACTION_NOTIFICATION_NEXT = App.packageName + ".ACTION_NOTIFICATION_NEXT";
    public static final String ACTION_NOTIFICATION_PREV = App.packageName + ".ACTION_NOTIFICATION_PREV";
    public static final String ACTION_NOTIFICATION_CLOSE = App.packageName + ".ACTION_NOTIFICATION_CLOSE";

    private MediaPlayer mediaPlayer;
    /**
     * Set after release in onDestroy so updateNotification does not query isPlaying on a released
     * player.
     */
    private boolean released;
    /**
     * Current position in ms, sampled once per second by updateProgress and zeroed when a new
     * track starts.
     */
    private int positionMs;
    private int durationMs;
    private String formattedDuration;
    /**
     * Whole-second duration, set only as a side effect of formatPosition(durationMs) in
     * onPrepared; seekTo and the buffer math do nothing while it is 0.
     */
    private int durationSeconds;
    //buffering
    private boolean prepared;
    /**
     * Milliseconds already buffered; seekTo compares the seek target against it so a stream is
     * only sought inside its buffered part.
     */
    private int bufferedMs;
    private int bufferedSeconds;

    /**
     * Bitmap for the current track's thumb; loadArtwork clears it on each track start and its
     * Glide callback sets it.
     */
    private Bitmap artwork;

    private Track currentTrack;
    private ArrayList<Track> playlist;
    /**
     * Position of currentTrack in playlist, or -1 when indexOf finds no match; sequential next and
     * previous step from it.
     */
    private int trackIndex;
    private Random random;

    private Handler progressHandler;
    private Runnable progressRunnable;

    /**
     * Set by startTrack when it shows the notification and cleared by handleClose after
     * stopForeground.
     */
    private boolean notificationShown = false;
    /**
     * this flag is used to detect if there is a MediaPlayer error have occurred
     */
    private boolean errorOccurred = false;
    /**
     * Set once a buffering update reports 100 percent so later updates stop publishing BUFF;
     * startTrack clears it for each new track.
     */
    private boolean bufferingComplete = false;
    private Handler sleepHandler;
    private Runnable sleepRunnable;

    private PhoneCallReceiver phoneCallReceiver;

    /**
     * Posts DESTROY first so subscribers hear it before the service stops; stopForeground(true)
     * also removes the notification, and onDestroy then releases the player.
     */
    private void destroyService() {
        EventBus.getDefault().post(new PlaybackState(PlaybackState.EventType.DESTROY));

        stopForeground(true);
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients reach the service through EventBus and broadcasts
        // instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This channel id must match the one passed to NotificationCompat.Builder in
        // updateNotification, because on Android O and later a notification needs a registered
        // channel to be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel("PlayMusicServiceChanel", name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
        playlist = new ArrayList<>();
        random = new Random();

        // From here on PlayerCommand events reach onEvent; onDestroy unregisters so nothing is
        // delivered to a stopped service.
        EventBus.getDefault().register(this);

        // Handlers come first because the player and receiver callbacks set up next post to them.
        initHandlers();
        registerReceivers();
        initMediaPlayer();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        // released is set with the release so updateNotification, which may still run from a late
        // callback, skips the player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            released = true;
        }
        progressHandler.removeCallbacks(progressRunnable);
        sleepHandler.removeCallbacks(sleepRunnable);
        if (controlReceiver != null)
            unregisterReceiver(controlReceiver);

        if (phoneCallReceiver != null)
            unregisterReceiver(phoneCallReceiver);

        // The sleep timer is switched off so its status kept in Prefs does not outlive the
        // service.
        Prefs.setScheduleStatus(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is never read.
        return START_STICKY;
    }

    @Subscribe
    public void onEvent(PlayerCommand cmd) {
        handleCommand(cmd);
    }

    /**
     * Picks any index in [0, size) with equal chance, the current one included, and stores it in
     * trackIndex; with 5 tracks nextInt(5) yields 0 to 4. A null or empty playlist gives null.
     */
    private Track pickRandomTrack() {
        if (playlist != null && playlist.size() > 0) {
            trackIndex = random.nextInt(playlist.size());
            if (trackIndex == -1)
                return null;
            else
                return playlist.get(trackIndex);
        }
        return null;
    } // End - pickRandomTrack

    /**
     * Each runnable wraps one method so removeCallbacks can cancel exactly the instance that was
     * posted; the no-argument Handler binds to the looper of the thread running onCreate.
     */
    private void initHandlers() {
        progressHandler = new Handler();
        sleepHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };
        sleepRunnable = new Runnable() {
            @Override
            public void run() {
                tickSleepTimer();
            }
        };
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (prepared && !bufferingComplete) {
                    // The percentage becomes ms for seekTo and whole seconds for the UI. Example:
                    // getDuration 200000, durationMs 200000, durationSeconds 200, percent 50 gives
                    // bufferedMs 2000*50 = 100000 and bufferedSeconds 100000*200/200000 = 100.
                    bufferedMs = mediaPlayer.getDuration() / 100 * percent;
                    // The zero checks keep the division below from using durationMs before
                    // onPrepared has set it, and suppress BUFF events until then.
                    if (percent != 0 && durationMs != 0 && durationSeconds != 0) {
                        long bufferedQuotationSeconds = (long) (durationMs * percent / 100) * durationSeconds;
                        bufferedSeconds = (int) (bufferedQuotationSeconds / durationMs);
                        publishState(PlaybackState.EventType.BUFF);

                        if (percent == 100) {
                            bufferingComplete = true;
                        }
                    }
                }
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Runs after prepareAsync succeeds. PREPARE_SUCCESS is published before start so
                // listeners receive the duration before the first START_PLAY and PLAYING_INFO.
                prepared = true;
                bufferedMs = 0;
                durationMs = mediaPlayer.getDuration();
                // formatPosition with the position equal to durationMs also sets durationSeconds;
                // 185000 ms gives 185 and "03:05".
                formattedDuration = formatPosition(durationMs);
                publishState(PlaybackState.EventType.PREPARE_SUCCESS);
                mediaPlayer.start();
                publishState(PlaybackState.EventType.START_PLAY);
                progressHandler.post(progressRunnable);
                updateNotification();
            }
        });


        // When a track ends, the next one is chosen; if getNextTrack returns null, as at the last
        // track in sequential order, playback simply stays stopped.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNext();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Only the first error per track is reported, and startTrack clears the flag.
                // Returning true marks the error handled, so MediaPlayer does not also call
                // onCompletion, which would skip to the next track.
                if (errorOccurred) return true;
                // The player is now in its error state, where stop() and start() throw, so
                // startTrack only resets it and togglePlayPause leaves it alone.
                prepared = false;
                publishState(PlaybackState.EventType.PREPARE_ERROR);
                errorOccurred = true;
                updateNotification();

                return true;
            }
        });
    }

    /**
     * While the app is still up (App.isReady), the notification is removed and playback stopped
     * but the service kept alive; otherwise the whole service is destroyed.
     */
    private void handleClose() {
        if (App.isReady) {
            notificationShown = false;
            stopForeground(true);
            if (mediaPlayer.isPlaying()) {
                // After stop() the player needs a new prepare before start(), so clearing prepared
                // stops togglePlayPause from resuming; only a new CHOOSE_START_PLAY plays again.
                prepared = false;
                mediaPlayer.stop();
                publishState(PlaybackState.EventType.PAUSE);
                progressHandler.removeCallbacks(progressRunnable);
                sleepHandler.removeCallbacks(sleepRunnable);
            }
        } else {
            destroyService();
        }
    }

    /**
     * Posts through EventBus instead of calling startTrack, so the command passes through
     * handleCommand like one from the UI; getNextTrack has already moved trackIndex.
     */
    private void playNext() {
        Track next = getNextTrack();
        if (next != null) {
            EventBus.getDefault().post(new PlayerCommand(next, PlayerCommand.CommandType.CHOOSE_START_PLAY));
        }
    }

    private void playPrevious() {
        Track prev = getPreviousTrack();

        if (prev != null) {
            EventBus.getDefault().post(new PlayerCommand(prev, PlayerCommand.CommandType.CHOOSE_START_PLAY));
        }
    }

    /**
     * Samples the position, schedules itself again one second later and publishes PLAYING_INFO;
     * the chain continues until a pause, a close or a new track removes the callback.
     */
    private void updateProgress() {
        positionMs = mediaPlayer.getCurrentPosition();
        progressHandler.postDelayed(progressRunnable, 1000);
        publishState(PlaybackState.EventType.PLAYING_INFO);
    }

    /**
     * Maps notification button broadcasts onto the same methods that the EventBus commands use.
     */
    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_NOTIFICATION_PLAY_PAUSE.equals(action)) {
                togglePlayPause();
            } else if (ACTION_NOTIFICATION_PREV.equals(action)) {
                playPrevious();
            } else if (ACTION_NOTIFICATION_NEXT.equals(action)) {
                playNext();
            } else if (ACTION_NOTIFICATION_CLOSE.equals(action)) {
                handleClose();
            }
        }
    };

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy; the phone state
     * filter lets PhoneCallReceiver pause playback when a call starts.
     */
    private void registerReceivers() {
        IntentFilter controlFilter = new IntentFilter();
        controlFilter.addAction(ACTION_NOTIFICATION_PLAY_PAUSE);
        controlFilter.addAction(ACTION_NOTIFICATION_NEXT);
        controlFilter.addAction(ACTION_NOTIFICATION_PREV);
        controlFilter.addAction(ACTION_NOTIFICATION_CLOSE);
        registerReceiver(controlReceiver, controlFilter);

        IntentFilter phoneStateFilter = new IntentFilter();
        phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneCallReceiver = new PhoneCallReceiver();
        registerReceiver(phoneCallReceiver, phoneStateFilter);
    }

    /**
     * Rebuilds both views each call.
     */
    private void updateNotification() {
        RemoteViews collapsedViews = new RemoteViews(App.packageName, R.layout.notification);
        RemoteViews expandedViews = new RemoteViews(App.packageName, R.layout.notification_expanded);
        // Default art is set first and replaced only when a bitmap has loaded for a current track
        // that has a thumb.
        collapsedViews.setImageViewResource(R.id.notificationIcon, R.mipmap.art_default);
        expandedViews.setImageViewResource(R.id.notificationIcon, R.mipmap.art_default);

        if (currentTrack != null && !TextUtils.isEmpty(currentTrack.thumb) && artwork != null) {
            collapsedViews.setImageViewBitmap(R.id.notificationIcon, artwork);
            expandedViews.setImageViewBitmap(R.id.notificationIcon, artwork);
        }

        // Text is filled only when a track exists; an empty author falls back to the
        // common_unknown string.
        if (mediaPlayer != null && currentTrack != null) {
            String defaultString = getResources().getString(R.string.common_unknown);

            collapsedViews.setTextViewText(R.id.notificationContentTitle, currentTrack.title);

            String localizedText;

            localizedText = String.format(getResources().getString(R.string.lbl_notification_play_download_format), AppUtils.padTwoDigits(currentTrack.playTime), AppUtils.padTwoDigits(currentTrack.downloadTime));
            collapsedViews.setTextViewText(R.id.notificationContentText, localizedText);

            String author = TextUtils.isEmpty(currentTrack.author) ? defaultString : currentTrack.author;
            collapsedViews.setTextViewText(R.id.notificationSubText, author);

            expandedViews.setTextViewText(R.id.notificationContentTitle, currentTrack.title);

            localizedText = String.format(getResources().getString(R.string.lbl_notification_play_download_format), AppUtils.padTwoDigits(currentTrack.playTime), AppUtils.padTwoDigits(currentTrack.downloadTime));
            expandedViews.setTextViewText(R.id.notificationContentText, localizedText);
            author = TextUtils.isEmpty(currentTrack.author) ? defaultString : currentTrack.author;
            expandedViews.setTextViewText(R.id.notificationSubText, author);
        }

        // The four PendingIntents share request code 0 but differ in action, so they stay
        // separate; FLAG_UPDATE_CURRENT refreshes any that already exist.
        PendingIntent pendingIntentPlayPause = createActionIntent(this, ACTION_NOTIFICATION_PLAY_PAUSE);
        PendingIntent pendingIntentNext = createActionIntent(this, ACTION_NOTIFICATION_NEXT);
        PendingIntent pendingIntentPrev = createActionIntent(this, ACTION_NOTIFICATION_PREV);
        PendingIntent pendingIntentCloseNotification = createActionIntent(this, ACTION_NOTIFICATION_CLOSE);

        collapsedViews.setOnClickPendingIntent(R.id.notificationPause, pendingIntentPlayPause);
        collapsedViews.setOnClickPendingIntent(R.id.notificationSkipPrevious, pendingIntentPrev);
        collapsedViews.setOnClickPendingIntent(R.id.notificationSkipNext, pendingIntentNext);
        collapsedViews.setOnClickPendingIntent(R.id.notificationStop, pendingIntentCloseNotification);

        expandedViews.setOnClickPendingIntent(R.id.notificationPause, pendingIntentPlayPause);
        expandedViews.setOnClickPendingIntent(R.id.notificationSkipPrevious, pendingIntentPrev);
        expandedViews.setOnClickPendingIntent(R.id.notificationSkipNext, pendingIntentNext);
        expandedViews.setOnClickPendingIntent(R.id.notificationStop, pendingIntentCloseNotification);

        // The play/pause icon reflects the live player, so each pause, resume or error path
        // rebuilds the notification to keep the button in step.
        if (mediaPlayer != null && !released && mediaPlayer.isPlaying()) {
            collapsedViews.setImageViewResource(R.id.notificationPause, R.mipmap.ic_notification_pause);
            expandedViews.setImageViewResource(R.id.notificationPause, R.mipmap.ic_notification_pause);
        } else {
            collapsedViews.setImageViewResource(R.id.notificationPause, R.mipmap.ic_notification_play);
            expandedViews.setImageViewResource(R.id.notificationPause, R.mipmap.ic_notification_play);
        }

        // Tapping the notification opens PlayerActivity with its declared parent stack, so Back
        // leads to the parent screen.
        Intent notificationIntent = new Intent(this, PlayerActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(PlayerActivity.class);
        taskStackBuilder.addNextIntent(notificationIntent);

        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "PlayMusicServiceChanel");
        builder.setSmallIcon(R.mipmap.ic_notification_small);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        builder.setContentIntent(pendingIntent);

        // The custom views are set on the built Notification and replace the default collapsed and
        // expanded layouts.
        Notification notif = builder.build();
        notif.contentView = collapsedViews;
        notif.bigContentView = expandedViews;

        // Reusing id 1 makes every call replace the same notification while keeping the service in
        // the foreground.
        startForeground(1, notif);
    }

    /**
     * Clearing the old bitmap first makes the notification show default art until the new one
     * arrives; a track without a thumb keeps the default. The track captured below is what the
     * callback compares against.
     */
    private void loadArtwork() {
        artwork = null;

        if (TextUtils.isEmpty(currentTrack.thumb)) return;

        final Track track = currentTrack;
        SimpleTarget<Bitmap> loadBitmapTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                // A load that ends after another track started is dropped.
                if (track != currentTrack) return;
                artwork = resource;
                updateNotification();
            }
        };

        Glide.with(getApplicationContext()).asBitmap()
                .load(currentTrack.thumb)
                .into(loadBitmapTarget);
    }

    /**
     * In random mode, previous is just another random pick. In sequential order it steps back one:
     * from index 3 it returns the track at 2 and sets trackIndex to 2, while index 0, -1 or past
     * the end gives null.
     */
    private Track getPreviousTrack() {
        if (Prefs.SHUFFLE_RANDOM.equals(Prefs.getShuffleMode())) {
            return pickRandomTrack();
        } else {
            if (playlist != null && trackIndex > 0 && playlist.size() > trackIndex)
                return playlist.get(--trackIndex);
            else
                return null;
        }
    }

    /**
     * Runs once per second while the schedule is on, keeping the tick count in Prefs. The limit is
     * the stored minutes times 60, so "10" gives 600 ticks, or 30 ticks when the value does not
     * parse. At the limit the count and status are reset and a playing track is paused; otherwise
     * the next tick is posted.
     */
    private void tickSleepTimer() {
        if (!Prefs.getScheduleStatus()) return;

        int timeToEndTimer;
        try {
            int timeMinuteEndAutoPause = Integer.parseInt(Prefs.getScheduleTime());
            timeToEndTimer = timeMinuteEndAutoPause * 60;
        } catch (NumberFormatException e) {
            timeToEndTimer = 30;
        }

        int elapsedTicks = Prefs.getScheduleTimeCounting() + 1;

        if (elapsedTicks >= timeToEndTimer) {
            //reach limit
            Prefs.setScheduleTimeCounting(0);
            Prefs.setScheduleStatus(false);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) { //pause when limited
                togglePlayPause();
            }
        } else {
            Prefs.setScheduleTimeCounting(elapsedTicks);
            sleepHandler.postDelayed(sleepRunnable, 1000);
        }
    }

    /**
     * Random mode picks any track. In sequential order it advances by one; at the last index, or
     * when trackIndex is -1, it returns null and playback ends there. With 4 tracks, index 3 gives
     * null.
     */
    private Track getNextTrack() {
        if (Prefs.SHUFFLE_RANDOM.equals(Prefs.getShuffleMode())) {
            return pickRandomTrack();
        } else {
            if (playlist != null && trackIndex < playlist.size() - 1 && trackIndex >= 0) {
                return playlist.get(++trackIndex);
            } else {
                //last track
                return null;
            }
        }
    }

    /**
     * Dispatches on the command type; types without a case here are ignored.
     */
    public void handleCommand(PlayerCommand cmd) {
        switch (cmd.type) {
            case CHOOSE_START_PLAY:
                startTrack(cmd);
                break;
            case CHOOSE_DESTROY_ACTIVITY:
                destroyService();
                break;
            case CHOOSE_PAUSE_OR_RESUME:
                togglePlayPause();
                break;
            case CHOOSE_NEXT:
                playNext();
                break;
            case CHOOSE_PREV:
                playPrevious();
                break;
            case CHOOSE_SEEK_TO:
                seekTo(cmd.seekPosition);
                break;
            case CHOOSE_REMOVE_ALL_TRACK:
                // Keeps only entries whose objectId matches the current track; removeAll drops the
                // rest, and trackIndex is recomputed from the shortened list.
                if (playlist != null && playlist.size() > 0) {
                    ArrayList<Track> otherTracks = new ArrayList();
                    for (Track t : playlist) {
                        if (!t.objectId.equals(currentTrack.objectId)) {
                            otherTracks.add(t);
                        }
                    }
                    playlist.removeAll(otherTracks);
                    trackIndex = playlist.indexOf(currentTrack);
                }
                break;
            case CHOOSE_ADD_TRACK:
                // A null track is ignored; any other track is appended, even one already in the
                // list.
                if (cmd.track == null) return;
                playlist.add(cmd.track);
                break;
            case CHOOSE_REMOVE_ONE_TRACK:
                if (playlist != null && playlist.size() > 0) {
                    // cmd.trackIndex refers to positions before the removal; trackIndex is then
                    // recomputed so it follows currentTrack, or becomes -1 if that entry was
                    // removed.
                    playlist.remove(cmd.trackIndex);
                    trackIndex = playlist.indexOf(currentTrack);
                }
                break;
            case CHOOSE_CHANGE_SCHEDULE:
                // The status is read from Prefs, not from the command; when it is on, a fresh tick
                // chain starts at once, and when it is off, a pending tick is cancelled.
                if (Prefs.getScheduleStatus()) {
                    // A running tick is dropped first so that only one chain counts.
                    sleepHandler.removeCallbacks(sleepRunnable);
                    sleepHandler.post(sleepRunnable);
                } else {
                    sleepHandler.removeCallbacks(sleepRunnable);
                }
                break;
        }
    }

    /**
     * Only http links are reported and saved to history, and a track already in Table_Histories
     * under the same objectId is not inserted again. A given playlist replaces the old one in
     * place rather than swapping the list object.
     */
    private void startTrack(PlayerCommand cmd) {
        currentTrack = cmd.track;
        Prefs.saveLastTrack(currentTrack);

        if (currentTrack.linkPlay.startsWith("http")) {
            AppUtils.reportPlayback(this, currentTrack,"playTime");

            //save into history
            String condition = "objectId=?";
            String[] args = {cmd.track.objectId};
            int historyCount = DatabaseManager.getInstance().countRows("Table_Histories", condition, args);
            if (historyCount < 1) {
                ContentValues cv = cmd.track.toContentValues();
                cv.put("createdAt", System.currentTimeMillis());
                DatabaseManager.getInstance().insert("Table_Histories", cv);
            }
        }
        if (cmd.playlist != null) {
            playlist.clear();
            playlist.addAll(cmd.playlist);
        }
        // indexOf gives -1 when the track is not in the list, and sequential next and previous
        // then return null.
        trackIndex = playlist.indexOf(currentTrack);

        errorOccurred = false;
        bufferingComplete = false;
        // The old progress chain is cancelled and the durations zeroed so that no PLAYING_INFO or
        // seek uses the previous track's values.
        progressHandler.removeCallbacks(progressRunnable);
        durationSeconds = 0;
        positionMs = 0;
        durationMs = 0;
        // Both branches rebuild the notification through startForeground; the flag only records
        // that it is showing.
        if (!notificationShown) {
            updateNotification();
            notificationShown = true;
        } else {
            updateNotification();
        }
        try {
            // stop() is called only when prepared; reset() alone brings the player back to idle,
            // including from the error state.
            if (prepared) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            } else {
                mediaPlayer.reset();
            }
            prepared = false;
            mediaPlayer.setDataSource(currentTrack.linkPlay);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // onPrepared starts playback. If an exception is thrown above, the track stays
            // unprepared and PREPARE_ERROR follows START_PREPARE, as onError reports it.
            mediaPlayer.prepareAsync();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // With the flag set, a later onError for this attempt does not publish a second
            // PREPARE_ERROR.
            errorOccurred = true;
        } catch (SecurityException e) {
            e.printStackTrace();
            errorOccurred = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            errorOccurred = true;
        } catch (IOException e) {
            e.printStackTrace();
            errorOccurred = true;
        }

        publishState(PlaybackState.EventType.START_PREPARE);
        if (errorOccurred) {
            publishState(PlaybackState.EventType.PREPARE_ERROR);
        }
        // Artwork loading runs alongside preparation, so it may finish before or after onPrepared;
        // either way its callback rebuilds the notification.
        loadArtwork();
    }

    /**
     * Converts seconds to ms with durationMs/durationSeconds; 185000 ms over 185 s gives 1000, so
     * seek 60 targets 60000 ms. A stream is sought only if at least that much is buffered, while a
     * local path is sought at once. Zero, negative values and an unprepared player are ignored.
     */
    public void seekTo(int seek) {
        if (seek != 0 && durationSeconds != 0 && prepared) {
            int msPerSecond = durationMs / durationSeconds;
            int seekMs = msPerSecond * seek;
            // only seek if the media has been buffered enough in background
            if (seek > 0 && durationSeconds > 0 && (bufferedMs >= seekMs || !currentTrack.linkPlay.startsWith("http"))) {
                mediaPlayer.seekTo(seekMs);
            }
        }
    }

    /**
     * Pausing cancels the progress chain and resuming posts it again; both rebuild the
     * notification so its button icon matches the new state.
     */
    public void togglePlayPause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            publishState(PlaybackState.EventType.PAUSE);
            progressHandler.removeCallbacks(progressRunnable);
            updateNotification();
        } else {
            if (prepared) {
                mediaPlayer.start();
                publishState(PlaybackState.EventType.RESUME);
                progressHandler.post(progressRunnable);
                updateNotification();
            }
        }
    }

    /**
     * PREPARE_SUCCESS carries the duration; PLAYING_INFO, BUFF and PAUSE carry a full snapshot;
     * other events carry only their type. The sticky PlaybackUpdate is kept by EventBus, so a
     * screen that subscribes later still gets the latest track, state and playlist.
     */
    private void publishState(PlaybackState.EventType evt) {
        PlaybackState state = new PlaybackState(evt);
        switch (evt) {
            case PREPARE_SUCCESS:
                state.formattedDuration = formattedDuration;
                state.durationSeconds = durationSeconds;
                break;
            case PLAYING_INFO:
            case BUFF:
            case PAUSE:
                state.formattedPosition = formatPosition(positionMs);
                state.positionSeconds = positionMs / 1000;
                state.formattedDuration = formattedDuration;
                state.durationSeconds = durationSeconds;
                state.bufferedSeconds = bufferedSeconds;
                state.playing = mediaPlayer.isPlaying();
                break;
        }

        EventBus.getDefault().post(state);
        EventBus.getDefault().postSticky(new PlaybackUpdate(currentTrack, state, playlist));
    }

    /**
     * Formats ms as mm:ss with at least two digits of minutes: 65000 gives "01:05" and 725000
     * gives "12:05".
     */
    private String formatPosition(int position) {
        int mins = position / 60000;
        int secs = (position - (mins * 60000)) / 1000;
        // When the duration itself is formatted, its whole seconds are stored in durationSeconds.
        if (position == durationMs) {
            durationSeconds = mins * 60 + secs;
        }

        // Because publishState formats the position on every progress tick, repeat-one mode seeks
        // to 0 once 2000 ms or less remain; with durationMs 185000 and position 183500, 1500 ms
        // remain and the track restarts.
        if (durationMs - position > 0 && durationMs - position <= 2000 && Prefs.SHUFFLE_REPEAT_ONE.equals(Prefs.getShuffleMode())) {
            mediaPlayer.seekTo(0);
        }

        String formatted = "0" + mins + ":";
        if (mins >= 10) {
            formatted = mins + ":";
        }
        if (secs >= 10) {
            formatted += secs;
        } else {
            formatted += "0" + secs;
        }
        return formatted;
    }

    /**
     * Builds a broadcast carrying only the action, which controlReceiver matches through the
     * filter in registerReceivers.
     */
    private PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Overrides only the call-start hook and repeats the pause steps of togglePlayPause for a
     * playing track.
     */
    private class PhoneCallReceiver extends PhoneStateReceiver {

        @Override
        protected void onCallStarted(Context context, String number, @Nullable Date start) {
            if (mediaPlayer.isPlaying()) {
                //is playing,pause now
                mediaPlayer.pause();
                publishState(PlaybackState.EventType.PAUSE);
                progressHandler.removeCallbacks(progressRunnable);
                updateNotification();
            }
        }
    }
}
