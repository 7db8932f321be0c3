/*
 * Lists the tracks stored in Table_Download, newest first, with a selection header for cancel,
 * delete, play and select-all. When the view is created for a signed-in user who is online and
 * whose downloads have not yet been restored, it fetches the user's download list in the
 * background and inserts the tracks the table lacks. It then sets a flag so the restore is not
 * repeated, and reloads the list. Deleting a track removes its local file and row, and for a
 * signed-in user saves a pending sync record and starts SyncService. onDownloadProgress stores the
 * current object id and percent, which the adapter reads to label that row.
 */
package com.gartadex.app.djmix.vip.fragments.download;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.download.DownloadManager;
import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.sheet.TrackOptionSheet;
import com.gartadex.app.djmix.vip.utils.ApiClient;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;
import com.crashlytics.android.Crashlytics;
import com.music.app.dj.nonstop.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFragment extends TrackListFragment {
    /**
     * Object id of the track whose progress was last reported; onBindViewHolder compares each row
     * against it to decide which row shows downloadPercent.
     */
    private String downloadingObjectId;
    /**
     * Last reported percent for downloadingObjectId, starting at 0; a repeated value is ignored by
     * onDownloadProgress.
     */
    private int downloadPercent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        DownloadAdapter adapter = new DownloadAdapter();
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        header = view.findViewById(R.id.dynamicHeader);
        header.addButton(R.string.common_cancel, button -> clearSelection());
        header.addButton(R.string.common_delete, button -> confirmDelete(null), true);
        header.addButton(R.string.common_play, button -> playTracks(null), true);
        header.addButton(R.string.common_all, button -> selectAll());
        header.selectionView.setOnClickListener(button -> enterSelectionMode());
        // The count comes from whatever tracks holds at this moment.
        setHeaderTitle(getString(R.string.common_tracks, tracks.size()));
        // The restore runs only when a user id is set, the network is up and the download-status
        // flag is still false, so once the flag is set it never runs again.
        if (!TextUtils.isEmpty(Prefs.getUserId())) {
            if (AppUtils.isNetworkAvailable(getContext())) {
                if (!Prefs.getUserDownloadStatus()) {
                    new AsyncTask<String, Void, String>() {

                        @Override
                        protected String doInBackground(String... strings) {
                            // The single argument is the URL passed to execute, from
                            // ApiClient.getUserDownloadUrl.
                            String downloadUrl = strings[0];
                            String responseString = "";
                            OkHttpClient client = new OkHttpClient();
                            Request.Builder builder = new Request.Builder();
                            builder.url(downloadUrl);
                            Request request = builder.build();
                            try {
                                // On an IOException the initial value is returned unchanged; JSON
                                // parsing of it fails in onPostExecute and nothing is inserted.
                                Response response = client.newCall(request).execute();
                                responseString = response.body().string();
                            } catch (IOException e) {
                            }
                            return responseString;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            // onPostExecute runs on the main thread, so it may reload the list and
                            // notify the adapter.
                            try {
                                JSONObject object = new JSONObject(s);
                                // The table and the flag change only for a response with "success"
                                // true and a "result" object holding "song_ids"; any other shape
                                // leaves both untouched.
                                if (object.has("success") && object.getBoolean("success")) {
                                    if (object.has("result")) {
                                        JSONObject result = object.getJSONObject("result");
                                        if (result != null && result.has("song_ids")) {
                                            JSONArray array = result.getJSONArray("song_ids");
                                            for (int i = 0; i < array.length(); i++) {
                                                JSONObject json = array.getJSONObject(i);
                                                Track track = new Track(json);
                                                // Rows whose objectId is already present are
                                                // skipped, e.g. a list of 3 ids with 1 already
                                                // stored inserts 2 rows.
                                                if (DatabaseManager.getInstance().countRows("Table_Download", "objectId=?", new String[]{track.objectId}) <= 0) {
                                                    ContentValues values = track.toContentValues();
                                                    values.put("sync_id", track.objectId);
                                                    DatabaseManager.getInstance().insert("Table_Download", values);
                                                }
                                            }
                                            // The flag is set only after every entry was handled;
                                            // a JSONException partway through leaves it false, so
                                            // a later attempt retries and the count check keeps
                                            // the rows already inserted from being duplicated.
                                            Prefs.setUserDownloadStatus(true);
                                            // The tracks list is reloaded from queryTracks before
                                            // the adapter is told to redraw.
                                            loadTracks();
                                            recyclerView.getAdapter().notifyDataSetChanged();
                                        }
                                    }
                                }
                            } catch (JSONException e) {

                            }
                        }
                    }.execute(ApiClient.getUserDownloadUrl(getContext()));
                }
            }
        }
    }

    @Override
    protected Cursor queryTracks() {
        // Reads only the columns named in getProjection, ordered by createdAt with the newest
        // first.
        String query = "SELECT " + getProjection() + " FROM Table_Download ORDER BY createdAt DESC";
        return DatabaseManager.getInstance().rawQuery(query, null);
    }

    private void deleteDownload(Track track) {
        // The file at linkPlay is removed before the row; the result of delete is not checked, so
        // the row is removed whether or not a file existed.
        File file = new File(track.linkPlay);
        file.delete();
        String whereClause = "objectId = ?";
        String[] selectionArgs = new String[]{String.valueOf(track.objectId)};
        DatabaseManager.getInstance().delete("Table_Download", whereClause, selectionArgs);
        // The server is told about the removal only for a signed-in user, through a record
        // carrying user_id and song_id.
        if (!TextUtils.isEmpty(Prefs.getUserId())) {
            try {
                JSONObject userObject = new JSONObject();
                userObject.put("user_id", Prefs.getUserId());
                userObject.put("song_id", track.objectId);
                SyncRecord syncRecord = new SyncRecord("sync_type_download", "sync_action_delete", "sync_status_pending", userObject.toString());
                // SyncService is started only when the record was saved with a positive result and
                // the fragment is still attached to an activity.
                if (syncRecord.save() > 0) {
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), SyncService.class);
                        getActivity().startService(intent);
                    }
                }
            } catch (JSONException e) {
                // Only the sync step is lost here; the file and the row were already deleted
                // above.
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Entry point for download progress intents, carrying the object id and EXTRA_PERCENT; a null
     * intent is ignored.
     */
    public void onDownloadProgress(Intent intent) {
        if (intent == null)
            return;
        // Only a change of percent triggers a reload, e.g. three intents at 40% cause one reload;
        // the object id is read only when the percent changes.
        if (downloadPercent != intent.getIntExtra("EXTRA_PERCENT", 0)) {
            downloadingObjectId = intent.getStringExtra("objectId");
            downloadPercent = intent.getIntExtra("EXTRA_PERCENT", 0);
            // Reloading and notifying the whole adapter lets onBindViewHolder redraw every row
            // against the new id and percent.
            loadTracks();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void openAddToPlaylist(Track track) {
        Intent intent = new Intent(getContext(), AddToPlaylistActivity.class);
        intent.putExtra("PARAM_TRACK", track);
        startActivityForResult(intent, 1509);
    }

    @Override
    protected void onTrackDeleted(Track track) {
        // Deletions chosen in the base class's track list end in deleteDownload.
        deleteDownload(track);
    }

    @Override
    protected void downloadTrack(Track track) {
        // Does nothing when the fragment is detached from its activity.
        if (getActivity() == null) return;
        DownloadManager.getInstance().download(track);
    }

    private static String getProjection() {
        // Column list shared by queryTracks; each name must exist in Table_Download.
        return "objectId,title,author,thumb,status,link_play";
    }

    @Override
    protected int getOptionSheetLayout() {
        // Layout that the adapter passes to TrackOptionSheet for each row's option button.
        return R.layout.sheet_download_track_option;
    }

    /**
     * Binds rows from the inherited tracks list, adding a selection icon, a thumbnail and a
     * download progress label to each.
     */
    class DownloadAdapter extends TrackListFragment.TrackAdapter {
        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_track_view, parent, false);
            TrackViewHolder holder = new TrackViewHolder(view);
            view.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(TrackViewHolder holder, int position) {
            final Track track = tracks.get(position);
            holder.track = track;
            // States 1 and 2 pick their own option icons, and any other state shows the default one.
            if (track.selectionState == 1) {
                holder.optionButton.setImageResource(R.mipmap.mix_ic_category_unselected);
            } else if (track.selectionState == 2) {
                holder.optionButton.setImageResource(R.mipmap.mix_ic_category_selected);
            } else {
                holder.optionButton.setImageResource(R.mipmap.mix_ic_list_item_option);
            }
            // Placeholder and error use the same colour, so a loading thumbnail and a failed one
            // look alike.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.color
                            .ad_native_chart)
                    .error(R.color
                            .ad_native_chart);
            // Loading through the application instance keeps the request independent of this
            // fragment's lifecycle.
            Glide.with(App.getInstance())
                    .load(track.thumb)
                    .apply(options)
                    .into(holder.thumbView);

            holder.position = position;
            holder.titleView.setText(track.title);
            // A null or empty author shows the common_unknown string instead.
            if (TextUtils.isEmpty(track.author)) {
                holder.infoView.setText(R.string.common_unknown);
            } else {
                holder.infoView.setText(track.author);
            }
            // The row being downloaded shows its percent until 100, then hides the label; any
            // other row whose linkPlay still starts with "http" shows "0%". With
            // downloadingObjectId "a" at 45, row a shows "45%" and row b with an http link shows
            // "0%".
            if (holder.track.objectId.equals(downloadingObjectId)) {
                if (downloadPercent < 100) {
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.progressView.setText(String.valueOf(downloadPercent) + "%");
                } else {
                    holder.progressView.setVisibility(View.GONE);
                }
            } else {
                if (holder.track.linkPlay.startsWith("http")) {
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.progressView.setText("0%");
                } else {
                    holder.progressView.setVisibility(View.GONE);
                }
            }

            // Opens TrackOptionSheet for this row's track with the download sheet layout, and
            // optionListener receives the choice; nothing happens if the context is not a
            // FragmentActivity.
            holder.optionButton.setOnClickListener(v -> {
                if (getContext() instanceof FragmentActivity) {
                    FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
                    TrackOptionSheet fragment = TrackOptionSheet.newInstance(track, getOptionSheetLayout());
                    fragment.setListener(optionListener);
                    fragment.show(fm, "trackOptionSheet");
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
