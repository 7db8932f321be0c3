/*
 * Starts track downloads to external storage and mirrors them in one progress notification, the
 * Table_Download table and the sync queue. download checks storage and the target folder, writes a
 * pending row, queues a sync record for a signed-in user, starts SyncService, marks the row
 * downloading and then runs a DownloadTask with itself as listener. The task reports back through
 * onDownloadProgress and onDownloadComplete; on success the row gets the local path and a 100
 * percent broadcast goes out. Every notification uses id 1 and the same builder, so a later
 * download replaces the notification of an earlier one.
 */
package com.gartadex.app.djmix.vip.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.crashlytics.android.Crashlytics;
import com.music.app.dj.nonstop.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager implements DownloadListener {

    /**
     * Broadcast action carrying objectId and EXTRA_PERCENT; this class sends it only with 100
     * after a successful download.
     */
    private static final String ACTION_PERCENT = "ACTION_PERCENT";
    private static final String EXTRA_OBJECT_ID = "objectId";
    private static final String EXTRA_PERCENT = "EXTRA_PERCENT";
    private NotificationManager notificationManager =
            (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Shared by every notification; icon and channel stay fixed while title, text and progress are
     * overwritten each time.
     */
    private NotificationCompat.Builder builder;
    private static DownloadManager instance;
    private DatabaseManager database;

    private DownloadManager() {
        // On API 26+ the channel must exist before notifications are posted on it, so it is
        // created before the builder uses its id.
        createNotificationChannel();
        String channelId = App.getInstance().getString(R.string.channel_id);
        builder = new NotificationCompat.Builder(App.getInstance(), channelId);
        builder.setContentText(App.getInstance().getString(R.string.msg_download_in_progress));
        builder.setSmallIcon(R.mipmap.ic_notification_small);
        database = DatabaseManager.getInstance();
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Runs after insertDownloadRecord, so a newly inserted row goes from pending to downloading;
     * an existing row for the same objectId is also reset to downloading.
     */
    private void markDownloading(Track track){
        ContentValues values = new ContentValues();
        values.put("status", "downloading");
        database.update("Table_Download", values, "objectId=?", new String[]{track.objectId});
    }

    /**
     * Inserts only when no row has this objectId yet and returns its _id; otherwise returns -1,
     * which recordSync treats as nothing to sync. Example: downloading the same track twice gives
     * count 1, so -1 and no second sync record.
     */
    private long insertDownloadRecord(Track track) {
        long id = -1L;
        int total = DatabaseManager.getInstance().countRows("Table_Download", "objectId=?", new String[]{track.objectId});
        if (total < 1) {
            ContentValues values = new ContentValues();
            values.put("objectId", track.objectId);
            values.put("thumb", track.thumb);
            values.put("bigThumb", track.bigThumb);
            values.put("link_play", track.linkPlay);
            values.put("author", track.author);
            values.put("title", track.title);
            values.put("status", "pending");
            values.put("createdAt", System.currentTimeMillis());
            id = database.insert("Table_Download", values);
        }
        return id;
    }

    public void download(Track track) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            boolean ready = true;

            // The folder is track.getFolderPath() appended to the external storage root; a failed
            // mkdirs leaves ready false and shows the folder error toast.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + track.getFolderPath());
            if (!file.exists()) {
                ready = file.mkdirs();
            }

            if (ready) {
                // Reported on every download attempt, including tracks that already have a row.
                AppUtils.reportPlayback(App.getInstance(), track, "downloadTime");

                long downloadId = insertDownloadRecord(track);
                recordSync(track, downloadId);
                Intent intent = new Intent(App.getInstance(), SyncService.class);
                // SyncService is started even when recordSync queued nothing.
                App.getInstance().startService(intent);

                markDownloading(track);

                builder.setContentTitle(track.title);
                // Indeterminate bar until the task publishes its first byte counts.
                builder.setProgress(100, 0, true);
                notificationManager.notify(1, builder.build());

                // The download runs off the main thread; results return through this object's
                // DownloadListener methods.
                new DownloadTask(this).execute(track);
            } else {
                AppUtils.showToast(App.getInstance().getBaseContext(), R.string.msg_create_download_folder_failed);
            }
        } else {
            AppUtils.showToast(App.getInstance().getBaseContext(), R.string.msg_sdcard_not_found);
        }
    }

    /**
     * Points link_play at the local file, so later readers of the row use the downloaded copy
     * instead of the remote link.
     */
    private void markDownloadSuccess(Track track){
        String[] updateArgs = new String[]{track.objectId};
        ContentValues updateValues = new ContentValues();
        updateValues.put("status", "download_success");
        updateValues.put("link_play", track.getLocalPath());
        database.update("Table_Download", updateValues, "objectId=?", updateArgs);
    }

    @Override
    public void onDownloadProgress(Track track, Long... progress) {
        // DownloadTask publishes {bytes so far, total bytes}; both are narrowed to int for the
        // progress bar.
        int total = progress[1].intValue();
        int current = progress[0].intValue();
        String msg;
        // Example: 4096 of 8192 shows the in-progress text with a half bar; 8192 of 8192 shows the
        // success text.
        if (current < total) {
            msg = App.getInstance().getString(R.string.msg_download_in_progress);
        } else {
            msg = App.getInstance().getString(R.string.msg_download_success);
        }
        builder.setContentTitle(track.title);
        builder.setContentText(msg);
        builder.setProgress(total, current, false);
        notificationManager.notify(1, builder.build());
    }

    @Override
    public void onDownloadComplete(Track track, Boolean result) {
        // True only when the bytes written matched the response's content length.
        if (result) {
            builder.setContentTitle(track.title);
            builder.setContentText(App.getInstance().getString(R.string.msg_download_success));
            builder.setProgress(0, 0, false);
            notificationManager.notify(1, builder.build());

            AppUtils.scanMediaFile(track.getLocalPath());
            Toast.makeText(App.getInstance(), R.string.msg_download_success, Toast.LENGTH_SHORT).show();

            // The row is updated before the broadcast, so receivers reading Table_Download see the
            // final status and local path.
            markDownloadSuccess(track);
            Intent intent = new Intent(ACTION_PERCENT);
            intent.putExtra(EXTRA_OBJECT_ID, track.objectId);
            intent.putExtra(EXTRA_PERCENT, 100);
            App.getInstance().sendBroadcast(intent);
        } else {
            // On failure only the notification and toast change; the row keeps its downloading
            // status.
            builder.setContentTitle(track.title);
            builder.setContentText(App.getInstance().getString(R.string.msg_download_error));
            builder.setProgress(0, 0, false);
            notificationManager.notify(1, builder.build());

            Toast.makeText(App.getInstance(), R.string.msg_download_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; below that the builder's channel id has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = App.getInstance().getString(R.string.channel_id);
            String name = App.getInstance().getString(R.string.channel_name);
            String description = App.getInstance().getString(R.string.channel_desc);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            // Low importance with no sound keeps the frequent progress updates silent.
            channel.setSound(null, null);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void recordSync(Track track, long downloadId) {
        // Needs a signed-in user id and a newly inserted row; downloadId -1 means no new row, so
        // nothing is queued.
        if (!TextUtils.isEmpty(Prefs.getUserId()) && downloadId > -1) {
            JSONObject json;
            try {
                json = new JSONObject();
                json.put("user_id", Prefs.getUserId());
                json.put("song_id", track.objectId);

                String data = json.toString();
                // Payload is JSON with user_id and song_id, and the record refers to the new
                // Table_Download row by its id.
                new SyncRecord(
                        "sync_type_download",
                        "sync_action_create",
                        "sync_status_pending",
                        data,
                        "Table_Download",
                        downloadId).save();
            } catch (JSONException e) {
                // A JSON failure is only logged; the download itself still goes ahead.
                Crashlytics.logException(e);
            }
        }
    }
}
