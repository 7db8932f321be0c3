/*
 * Lets the user create a playlist or rename an existing one, with the mode chosen by an intent
 * extra, and stores the result in the local database. The keyboard's done action and the done menu
 * item both save through savePlaylist. A save that passes validation writes the playlist row, may
 * queue a pending sync record describing the change, starts SyncService and finishes with
 * RESULT_OK. Blank names and names that already exist are rejected with a toast, and the screen
 * stays open.
 */
package com.gartadex.app.djmix.vip.activities.playlist;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.models.PlaylistLocal;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.music.app.dj.nonstop.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewPlaylistActivity extends BaseActivity {

    private EditText nameInput;
    private ImageView clearButton;
    // 0 creates a new playlist, 1 renames an existing one
    private int playlistMode;
    /**
     * Database _id of the playlist being renamed; it is used both to load the playlist and as the
     * update's where argument, and is set only when the intent has "PARAM_PLAYLIST_ID".
     */
    private String playlistId;
    private String playlistName;

    @Override
    protected void goBack() {
        super.goBack();
        // Uses the same exit animation pair as onBackPressed, so toolbar up and system back leave
        // the screen the same way.
        overridePendingTransition(R.anim.layout7, R.anim.layout2);
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        ActionBar actionBar = getSupportActionBar();
        //Set Custom View for ActionBar
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionBarView = inflater.inflate(R.layout.view_custom_action_bar_logo, null);

        TextView tvTitle = actionBarView.findViewById(R.id.tvActionBar);
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Any mode other than 0 gets the edit title, so this must run after onCreate has read
        // playlistMode.
        if (playlistMode == 0) {
            tvTitle.setText(R.string.title_activity_create_new_playlist);
        } else {
            tvTitle.setText(R.string.title_activity_edit_playlist);
        }

        actionBar.setCustomView(actionBarView);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.layout7, R.anim.layout2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_playlist);

        // Extras are read before setupActionBar below because the title depends on playlistMode; a
        // missing extra defaults to create mode.
        playlistMode = getIntent().getIntExtra("PARAM_TYPE_ACTIVITY", 0);
        if (getIntent().hasExtra("PARAM_PLAYLIST_ID")) {
            playlistId = getIntent().getStringExtra("PARAM_PLAYLIST_ID");
        }
        if (getIntent().hasExtra("PARAM_PLAYLIST_NAME")) {
            playlistName = getIntent().getStringExtra("PARAM_PLAYLIST_NAME");
        }

        setupActionBar();

        clearButton = findViewById(R.id.imgClear);
        nameInput = findViewById(R.id.edtNewPlaylistName);
        if (playlistMode == 1) {
            // Prefills the current name so the user edits it instead of retyping it.
            nameInput.setText(playlistName);
        }

        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action saves and consumes the event; other actions return false so
                // the editor's default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    savePlaylist();
                    return true;
                }
                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameInput.setText("");
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_playlist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_done) {
            savePlaylist();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void savePlaylist() {
        // The keyboard is closed before validation, so it is gone whether the screen stays open
        // with a toast or finishes; with no focused view there is no window token to use.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Trimming makes input such as "   " empty so it is rejected, and stores " Party " as
        // "Party".
        String newName = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(newName)) {
            AppUtils.showToast(this, R.string.msg_playlist_cannot_empty);
        } else {
            // The name lookup runs in both modes, so a name held by any stored playlist blocks
            // both creating and renaming.
            PlaylistLocal existPlaylist = DatabaseManager.getInstance().getPlaylistByName(newName);
            if (existPlaylist == null) {
                if (playlistMode == 0) {
                    PlaylistLocal playlist = new PlaylistLocal(newName, AppUtils.getCurrentDateTime());
                    long playlistLocalId = DatabaseManager.getInstance().insert("Table_Playlist", playlist.toContentValues());
                    // The sync record is queued only when the insert returned an id above -1; it
                    // carries the table name and the local row id so it can be tied back to the
                    // new row.
                    if (playlistLocalId > -1) {
                        try {
                            JSONObject params = new JSONObject();
                            params.put("user_id", Prefs.getUserId());
                            params.put("playlist_name", playlist.name);
                            SyncRecord syncRecord = new SyncRecord("sync_type_playlist", "sync_action_create",
                                    "sync_status_pending", params.toString(), "Table_Playlist", playlistLocalId);
                            syncRecord.save();
                        } catch (JSONException e) {
                        }
                    }
                } else {
                    PlaylistLocal playlist = DatabaseManager.getInstance().getPlaylistById(playlistId);

                    ContentValues values = new ContentValues();
                    values.put("name", newName);
                    int rowAffected = DatabaseManager.getInstance().update("Table_Playlist", values,
                            "_id=?"
                            , new String[]{playlistId});
                    // A rename is queued for sync only when a row was updated and the playlist
                    // already has a server sync id, which the payload sends as
                    // "playlist_objectId"; a playlist that was never synced gets only the local
                    // change.
                    if (rowAffected > 0 && !TextUtils.isEmpty(playlist.syncId)) {
                        try {
                            JSONObject params = new JSONObject();
                            params.put("user_id", Prefs.getUserId());
                            params.put("playlist_objectId", playlist.syncId);
                            params.put("playlist_name", newName);
                            SyncRecord syncRecord = new SyncRecord("sync_type_playlist", "sync_action_update",
                                    "sync_status_pending", params.toString());
                            syncRecord.save();
                        } catch (JSONException e) {
                        }
                    }
                }

                // Reached after either branch, even when the insert or update changed nothing, so
                // the sync service starts for every accepted name.
                startService(new Intent(this, SyncService.class));
                setResult(RESULT_OK);
                finish();
            } else {
                View parent = findViewById(android.R.id.content);
                AppUtils.showToast(parent, R.string.msg_create_playlist_exist, -1);
            }
        }
    }
}
