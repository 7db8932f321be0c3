/*
 * Pushes locally recorded changes in Table_Sync to the server one row at a time, deleting each row
 * once the server reports success. A start command runs queuePending, which moves pending rows
 * into the in-memory pendingQueue and marks them syncing. processNext takes the head record and
 * picks an HTTP method and URL from the record's type and action. sendRequest then runs the call
 * on an AsyncTask whose onPostExecute calls processNext again, so at most one request is in
 * flight. When the queue empties or the network is down the service stops itself, and onDestroy
 * returns still-queued rows to pending.
 */
package com.gartadex.app.djmix.vip.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.network.http.HttpConfig;
import com.gartadex.app.djmix.vip.utils.ApiClient;
import com.gartadex.app.djmix.vip.utils.AppUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {
    /**
     * Records read from the database but not yet sent, oldest createdAt first; processNext removes
     * from the head, and onPostExecute may rewrite the data of entries still waiting here.
     */
    private LinkedList<SyncRecord> pendingQueue;
    /**
     * Set when the first chain of processNext calls starts and never cleared, so a further start
     * command only adds rows to the queue; the service stops itself when the chain ends.
     */
    private boolean syncing = false;

    @Override
    public void onCreate() {
        super.onCreate();
        pendingQueue = new LinkedList<>();
    }

    @Override
    public void onDestroy() {
        // Records still waiting in the queue go back to pending so a later run picks them up
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync_status", "sync_status_pending");
        SyncRecord record;
        while ((record = pendingQueue.pollFirst()) != null) {
            DatabaseManager.getInstance().update("Table_Sync", contentValues, "_id=?", new String[]{String.valueOf(record.id)});
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        queuePending();
        // The system may recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Loads every pending row in createdAt order, appends it to pendingQueue and flips its row to
     * syncing, so a later call does not queue the same row again while it waits. For example, rows
     * created at times 5, 2 and 9 are queued as 2, 5, 9. It then starts the send chain if none has
     * started yet.
     */
    private void queuePending() {
        // Holds the queue's lock while querying, appending and deciding whether to start the
        // chain.
        synchronized (this.pendingQueue) {
            Cursor cursor = DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Sync WHERE sync_status=? ORDER BY createdAt ASC", new String[]{"sync_status_pending"});
            ContentValues contentValues = new ContentValues();
            contentValues.put("sync_status", "sync_status_syncing");
            // A null cursor or an empty result queues nothing; the chain may still start, and it
            // then stops at once because processNext finds an empty queue.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SyncRecord syncRecord = new SyncRecord(cursor);
                    this.pendingQueue.add(syncRecord);
                    DatabaseManager.getInstance().update("Table_Sync", contentValues, "_id=?", new String[]{String.valueOf(syncRecord.id)});
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            if (!this.syncing) {
                this.syncing = true;
                processNext();
            }
        }
    }

    /**
     * Takes the next record and hands it to the sender matching its type; each sender ends in
     * sendRequest, whose callback calls back here, so records go out strictly in queue order. An
     * empty queue stops the service.
     */
    private void processNext() {
        SyncRecord record = pendingQueue.pollFirst();
        if (record != null) {
            if ("sync_type_download".equals(record.type)) {
                syncDownload(record);
                return;
            } else if ("sync_type_favorite".equals(record.type)) {
                syncFavorite(record);
                return;
            } else if ("sync_type_playlist".equals(record.type)) {
                syncPlaylist(record);
                return;
            } else if ("sync_type_playlist_detail".equals(record.type)) {
                syncPlaylistDetail(record);
                return;
            } else {
                return;
            }
        }
        stopSelf();
    }

    /**
     * Maps a download record's action to a request: create becomes POST to the create-download
     * URL, delete becomes DELETE to the remove-download URL.
     */
    private void syncDownload(SyncRecord syncRecord) {
        String method;
        String syncUrl;
        if ("sync_action_create".equals(syncRecord.action)) {
            method = "POST";
            syncUrl = ApiClient.getCreateDownloadUrl(this);
        } else {
            if ("sync_action_delete".equals(syncRecord.action)) {
                method = "DELETE";
                syncUrl = ApiClient.getRemoveDownloadUrl(this);
            } else {
                syncUrl = "";
                method = "";
            }
        }
        sendRequest(method, syncUrl, syncRecord);
    }

    /**
     * Same mapping as syncDownload, for favorites: create as POST, delete as DELETE, each to its
     * favorite URL.
     */
    private void syncFavorite(SyncRecord syncRecord) {
        String syncUrl;
        String method;
        if ("sync_action_create".equals(syncRecord.action)) {
            method = "POST";
            syncUrl = ApiClient.getCreateFavoriteUrl(this);
        } else {
            if ("sync_action_delete".equals(syncRecord.action)) {
                method = "DELETE";
                syncUrl = ApiClient.getRemoveFavoriteUrl(this);
            } else {
                syncUrl = "";
                method = "";
            }
        }
        sendRequest(method, syncUrl, syncRecord);
    }

    /**
     * Playlists add a third action: update becomes PUT to the edit-playlist URL, alongside create
     * as POST and delete as DELETE.
     */
    private void syncPlaylist(SyncRecord syncRecord) {
        String method;
        String syncUrl;
        if ("sync_action_create".equals(syncRecord.action)) {
            method = "POST";
            syncUrl = ApiClient.getCreatePlaylistUrl(this);
        } else {
            if ("sync_action_delete".equals(syncRecord.action)) {
                method = "DELETE";
                syncUrl = ApiClient.getRemovePlaylistUrl(this);
            } else {
                syncUrl = "";
                if ("sync_action_update".equals(syncRecord.action)) {
                    method = "PUT";
                    syncUrl = ApiClient.getEditPlaylistUrl(this);
                } else
                    method = "";
            }
        }
        sendRequest(method, syncUrl, syncRecord);
    }

    /**
     * Detail records always go out as PUT to the edit-detail URL, whatever their action.
     */
    private void syncPlaylistDetail(SyncRecord syncRecord) {
        sendRequest("PUT", ApiClient.getEditPlaylistDetailUrl(this), syncRecord);
    }

    /**
     * Sends the record's data as the request body and settles its row: deleted on success, set
     * back to pending on any failure, and in both cases the chain moves on to the next record.
     * whereArgs is captured for the callback so each branch targets this record's row.
     */
    private void sendRequest(final String method, final String url, final SyncRecord syncRecord) {
        final String[] whereArgs = {String.valueOf(syncRecord.id)};
        // Without a network the record returns to pending and the service stops; the record was
        // already polled from the queue, so this update is what keeps its row from staying marked
        // syncing. Records still queued are reset by onDestroy.
        if (!AppUtils.isNetworkAvailable(this)) {
            markPending("_id=?", whereArgs);
            stopSelf();
            return;
        }
        // doInBackground runs off the main thread; onPostExecute runs on the main thread, where
        // the database updates and the next processNext happen.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String response;
                String requestMethod = params[0];
                String requestUrl = params[1];
                String requestBody = params[2];
                OkHttpClient client = new OkHttpClient();
                Request.Builder builder = new Request.Builder();
                // The same media type and the record's data string are sent as the body for POST,
                // PUT and DELETE alike.
                builder.method(requestMethod, RequestBody.create(HttpConfig.MEDIA_TYPE, requestBody));
                builder.url(requestUrl);
                Request httpRequest = builder.build();
                try {
                    // The body is read whatever the HTTP status, so only the success flag parsed
                    // later decides the outcome. A network failure yields an empty string, which
                    // onPostExecute treats as a failure.
                    response = client.newCall(httpRequest).execute().body().string();
                } catch (IOException e) {
                    response = "";
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Success needs a JSON object whose success field is true; a missing
                        // field, false, non-JSON text or a value getBoolean cannot read all fall
                        // through to the pending path.
                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                            // A newly created playlist gets its server id. For example, a result
                            // _id of X is written as sync_id to the row in refTable that refId
                            // points at, and to every detail row whose playlistId equals refId.
                            if ("sync_type_playlist".equals(syncRecord.type) && "sync_action_create".equals(syncRecord.action)) {
                                ContentValues contentValues = new ContentValues();
                                String syncId = jsonObject.getJSONObject("result").getString("_id");
                                contentValues.put("sync_id", syncId);
                                DatabaseManager.getInstance().update(syncRecord.refTable, contentValues, "_id=?", new String[]{String.valueOf(syncRecord.refId)});
                                DatabaseManager.getInstance().update("Table_Playlist_Detail", contentValues, "playlistId=?", new String[]{String.valueOf(syncRecord.refId)});
                                // Finds the sync rows that point at this playlist's id in the
                                // detail table, whatever their status.
                                Cursor cursor = DatabaseManager.getInstance().query("Table_Sync", null, "sync_ref_id=? AND sync_ref_table=?", new String[]{String.valueOf(syncRecord.refId), "Table_Playlist_Detail"}, null, null, null, null);
                                // Pending playlist detail payloads were queued without the server id; fill it in now
                                if (cursor != null && cursor.moveToFirst()) {
                                    do {
                                        SyncRecord detailRecord = new SyncRecord(cursor);
                                        // Only playlist_objectId is set; the other fields stay as
                                        // queued.
                                        String syncData = new JSONObject(detailRecord.data).put("playlist_objectId", syncId).toString();
                                        ContentValues syncDataValues = new ContentValues();
                                        syncDataValues.put("sync_data", syncData);
                                        DatabaseManager.getInstance().update("Table_Sync", syncDataValues, "_id=?", new String[]{String.valueOf(detailRecord.id)});
                                        // Records already in pendingQueue hold their own copy of
                                        // data, so entries with matching ids are patched too;
                                        // otherwise they would be sent with the payload read
                                        // before the id existed.
                                        for (SyncRecord queued : pendingQueue) {
                                            if (queued.id == detailRecord.id) {
                                                queued.data = syncData;
                                            }
                                        }
                                    } while (cursor.moveToNext());
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            // The row is removed only here, on success; the next record starts
                            // after the delete.
                            DatabaseManager.getInstance().delete("Table_Sync", "_id=?", whereArgs);
                            SyncService.this.processNext();
                            return;
                        }
                        // A reply without success set to true leaves the row pending for a later
                        // queuePending; processNext moves on rather than retrying it.
                        SyncService.this.markPending("_id=?", whereArgs);
                        SyncService.this.processNext();
                    } catch (JSONException e) {
                        // A JSON error also returns the row to pending, including one raised while
                        // reading result or patching detail payloads.
                        SyncService.this.markPending("_id=?", whereArgs);
                        SyncService.this.processNext();
                    }
                } else {
                    SyncService.this.markPending("_id=?", whereArgs);
                    SyncService.this.processNext();
                }
            }
        }.execute(new String[]{method, url, syncRecord.data});
    }

    /**
     * Sets sync_status back to pending for the rows the selection matches and returns the count
     * that DatabaseManager.update reports.
     */
    private int markPending(String selection, String[] selectionArgs) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync_status", "sync_status_pending");
        return DatabaseManager.getInstance().update("Table_Sync", contentValues, selection, selectionArgs);
    }
}
