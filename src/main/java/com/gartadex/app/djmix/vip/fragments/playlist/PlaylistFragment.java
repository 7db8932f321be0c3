/*
 * Lists the local playlists stored in Table_Playlist in a RecyclerView and lets the user open,
 * rename, create and delete them. The shared state is the playlists list: loadPlaylists refills it
 * from the database and the adapter binds each entry. Header buttons, row clicks and long clicks
 * rewrite each entry's selectionState and then call notifyDataSetChanged. Deletion goes through
 * showDeleteDialog, which removes every entry marked 2 from both playlist tables, queues a pending
 * delete SyncRecord for entries with a syncId and starts SyncService. On view creation,
 * syncPlaylists downloads the signed-in user's server playlists once and inserts those whose names
 * are not yet stored locally.
 */
package com.gartadex.app.djmix.vip.fragments.playlist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.activities.playlist.CreateNewPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlistdetail.PlaylistDetailActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.utils.ApiClient;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.models.PlaylistLocal;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.sheet.PlaylistOptionSheet;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;
import com.google.android.material.snackbar.Snackbar;
import com.music.app.dj.nonstop.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows local playlists from Table_Playlist, with a selection mode for bulk delete and a one-time
 * import of the user's server playlists. Each PlaylistLocal.selectionState holds the row state: 0 is
 * normal (option icon), 1 is selectable but unselected, and 2 is selected.
 */
public class PlaylistFragment extends TrackListFragment {
	/**
	 * Rows read by the adapter, newest first; loadPlaylists refills this same object in place, so
	 * the adapter never needs a new list reference.
	 */
	private ArrayList<PlaylistLocal> playlists;
	/**
	 * Create-playlist area, assigned in onViewCreated and toggled by setSelectionMode, so
	 * setSelectionMode relies on the view having been created.
	 */
	private RelativeLayout createPlaylistLayout;
	/**
	 * Shared by every option sheet the adapter opens; the positions it receives are indexes into
	 * playlists captured at bind time.
	 */
	private PlaylistOptionSheet.PlaylistOptionListener playlistOptionListener;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK return reloads the list, including a return from the create and rename
		// screen started with request code 10, so new or renamed playlists show; other results
		// only reach the superclass.
		if (requestCode == 10
        && resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_OK) {
			loadPlaylists();
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list exists before loadPlaylists runs and before onCreateView builds the adapter, so
		// getItemCount always has a list to read.
		playlists = new ArrayList<>();
		loadPlaylists();
		playlistOptionListener = new PlaylistOptionSheet.PlaylistOptionListener() {
			@Override
			public void onRename(int position) {
				Intent intent = new Intent(getActivity(), CreateNewPlaylistActivity.class);
				// Type 1 with an id and name is what rename sends; onViewCreated sends type 0 with
				// no id to create a playlist.
				intent.putExtra("PARAM_TYPE_ACTIVITY", 1);
				intent.putExtra("PARAM_PLAYLIST_ID", String.valueOf(playlists.get(position).id));
				intent.putExtra("PARAM_PLAYLIST_NAME", playlists.get(position).name);
				startActivityForResult(intent, 10);
				getActivity().overridePendingTransition(R.anim.layout1, R.anim.layout7);
			}
			@Override
			public void onDelete(int position) {
				// Marking the row as selected (2) makes the dialog's OK loop delete exactly this
				// playlist. Cancel, back or an outside tap resets it to 0 because the index is
				// non-negative.
				playlists.get(position).selectionState = 2;
				showDeleteDialog(position);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_playlist, container, false);

		recyclerView = root.findViewById(R.id.recyclerview);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		RecyclerView.Adapter adapter = new PlaylistAdapter();
		recyclerView.setAdapter(adapter);

		return root;
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		TextView viewCreateNewPlaylist = root.findViewById(R.id.tvCreatePlaylist);
		viewCreateNewPlaylist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Creating a playlist needs a signed-in user; an empty user id shows a toast and
				// stops here.
				if (TextUtils.isEmpty(Prefs.getUserId())) {
					AppUtils.showToast(getContext(), R.string.msg_login_require);
					return;
				}
                Intent intent = new Intent(getActivity(), CreateNewPlaylistActivity.class);
                intent.putExtra("PARAM_TYPE_ACTIVITY", 0);
                startActivityForResult(intent, 10);
                getActivity().overridePendingTransition(R.anim.layout1, R.anim.layout7);
			}
		});

		header = root.findViewById(R.id.dynamicHeader);

		// Cancel leaves selection mode and resets every row to 0, which brings back each row's
		// option icon.
		header.addButton(R.string.common_cancel,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectionMode = false;
				setSelectionMode(false);
				for (int i = 0; i < playlists.size(); i++) {
					playlists.get(i).selectionState = 0;
				}
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		});
		// Passing -1 tells showDeleteDialog there is no single row to reset, so a cancelled bulk
		// delete keeps the current selection.
		header.addButton(R.string.common_delete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog(-1);
			}
		}, true);
		// Select all marks every row 2 and sets the count straight to the list size instead of
		// counting clicks.
		header.addButton(R.string.common_all, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < playlists.size(); i++) {
					playlists.get(i).selectionState = 2;
				}
				recyclerView.getAdapter().notifyDataSetChanged();
				header.selectedCountView.setText(String.valueOf(playlists.size()));
				header.updateButtons();
			}
		});

		// Entering selection mode from the header marks every row 1 (unselected) and starts the
		// count at 0.
		header.selectionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectionMode = true;
				setSelectionMode(true);
				header.selectedCountView.setText("0");

				for (int i = 0; i < playlists.size(); i++) {
					playlists.get(i).selectionState = 1;
				}
				recyclerView.getAdapter().notifyDataSetChanged();

				header.updateButtons();
			}
		});

		setHeaderTitle(getString(R.string.common_playlist, playlists.size()));

		// Create playlist button
		createPlaylistLayout = root.findViewById(R.id.layoutCreatePlaylist);

		// With no local playlists, a long snackbar reports the empty result.
		if (playlists.size() == 0) {
			Snackbar snackBar = Snackbar.make(
					getActivity().getWindow().getDecorView().findViewById(android.R.id.content), R.string.msg_empty_result,
					Snackbar.LENGTH_LONG);
			snackBar.setAction(R.string.lbl_btn_ok, null);
			snackBar.show();
		}

		// Called on every view creation, but it returns early unless a user is signed in, the
		// network is up and the server playlists have not been imported yet.
		syncPlaylists();
	}


	/**
	 * Refills playlists in place through queryTracks, building each entry with
	 * PlaylistLocal(Cursor), and updates the header count. The cursor is closed even when it has
	 * no rows. When the fragment is not added, the list is left as it was. Callers must notify the
	 * adapter themselves.
	 */
	private ArrayList<PlaylistLocal> loadPlaylists() {
		if (isAdded()) {
			playlists.clear();
			Cursor cursor = queryTracks();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					PlaylistLocal playlist = new PlaylistLocal(cursor);
					playlists.add(playlist);
				} while (cursor.moveToNext());
			}
			if (cursor != null) cursor.close();
			setHeaderTitle(getString(R.string.common_playlist, playlists.size()));
		}
		return playlists;
	}

	private void syncPlaylists() {
		if (TextUtils.isEmpty(Prefs.getUserId())) return; // user has not login
		if (!AppUtils.isNetworkAvailable(getContext())) return;

		if (Prefs.getUserPlaylistStatus()) return;  // user playlists have been fetched before


		// The GET runs on a background thread. Its body is parsed in onPostExecute on the main
		// thread, where the inserts and the list reload happen.
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... strings) {
				String url = strings[0];
				OkHttpClient client = new OkHttpClient();
				Request.Builder builder = new Request.Builder();
				builder.url(url);
				Request request = builder.build();
				try {
					Response response = client.newCall(request).execute();
					return response.body().string();
				} catch (IOException e) {}
				// On an IOException this empty string makes new JSONObject throw, and the
				// JSONException is swallowed. The import flag then stays false, so the next
				// syncPlaylists call tries again.
				return "";
			}

			@Override
			protected void onPostExecute(String s) {

				try {
					JSONObject resObj = new JSONObject(s);
					if (resObj.has("success") && resObj.getBoolean("success")) {
						if (resObj.has("result")) {
							JSONArray ps = resObj.getJSONArray("result");
							for (int i = 0; i < ps.length(); i++) {
								JSONObject pObj = ps.getJSONObject(i);
								PlaylistLocal playlist = new PlaylistLocal(pObj);
								// Server entries without a name are skipped. An entry whose name
								// already exists locally is not inserted, so repeating the import
								// adds no duplicates by name.
								if (TextUtils.isEmpty(playlist.name)) continue;
								if (DatabaseManager.getInstance().getPlaylistByName(playlist.name) == null) {
									// first, insert playlist
									ContentValues values = playlist.toContentValues();
									// sync_id is stored with the row so that deleting this
									// playlist later can queue a server-side delete.
									values.put("sync_id", playlist.syncId);
									DatabaseManager.getInstance().insert("Table_Playlist", values);
								}
							}
							// The flag is set only after a response with success true and a result
							// array; an empty array still sets it.
							Prefs.setUserPlaylistStatus(true);
							loadPlaylists();
							recyclerView.getAdapter().notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {}
			}
		}.execute(ApiClient.getUserPlaylistUrl(getContext()));
	}

	@Override
	protected Cursor queryTracks() {
		// Newest playlists first, ordered by createdAt.
		return DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Playlist ORDER BY createdAt DESC",
				null);
	}

	/**
	 * Holds one row. position and playlist are rewritten on every bind, and the item view's tag
	 * points back to this holder.
	 */
	class PlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
		public TextView titleView;
		public TextView infoView;
		public ImageView optionIcon;
		public PlaylistLocal playlist;
		public int position;

		public PlaylistHolder(View itemView) {
			super(itemView);
			optionIcon  = itemView.findViewById(R.id.imgOption);
			titleView 	= itemView.findViewById(R.id.tvTitle);
			infoView 	= itemView.findViewById(R.id.tvInfo);
			itemView.setOnClickListener(this);
			itemView.setLongClickable(true);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (PlaylistFragment.this.selectionMode) {
				// The tag set in onCreateViewHolder gives back this holder, whose position is the
				// index it was last bound to.
				PlaylistHolder holder =(PlaylistHolder)v.getTag();
				for (int i = 0; i < playlists.size(); i++) {
					if (i != holder.position) continue;
					// Toggles between 1 and 2 and moves the header count by one. For example, a
					// count of 3 becomes 4 when a row is selected and 2 when it is cleared. The
					// count is read back from the header, not recomputed from the list.
					playlists.get(i).selectionState =
							(playlists.get(i).selectionState == 2) ? 1 : 2;
					if (playlists.get(i).selectionState == 2) {
						int selectedCount = header.getSelectedCount() + 1;
						header.selectedCountView.setText(String.valueOf(selectedCount));
						header.setSelectedCountBackground(selectedCount);
					}
					else {
						int selectedCount = header.getSelectedCount() - 1;
						header.selectedCountView.setText(String.valueOf(selectedCount));
						header.setSelectedCountBackground(selectedCount);
					}
					header.updateButtons();
					break;
				}
				recyclerView.getAdapter().notifyDataSetChanged();
				return;
			}
			// Outside selection mode, a click opens the detail screen for the bound playlist with
			// request code 11.
			Intent intent = new Intent(getActivity(), PlaylistDetailActivity.class);
			intent.putExtra("PLAYLIST_NAME_KEY", playlist.name);
			intent.putExtra("PLAYLIST_ID_KEY", playlist.id);
			intent.putExtra("PLAYLIST_SYNC_ID", playlist.syncId);
			startActivityForResult(
					intent, 11);
		}

		@Override
		public boolean onLongClick(View v) {
			// A long click acts only outside selection mode: it enters selection mode with this
			// row selected (count 1) and every other row at 1. It returns true in both cases, so
			// the long click is consumed.
			if (!selectionMode) {
				selectionMode = true;
				setSelectionMode(true);
				header.selectedCountView.setText("1");

				PlaylistHolder holder =(PlaylistHolder)v.getTag();
				for (int i = 0; i < playlists.size(); i++) {
					if (i == holder.position) playlists.get(i).selectionState = 2;
					else playlists.get(i).selectionState = 1;
				}
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			return true;
		}
	}

	private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistHolder> {

		@Override
		public void onBindViewHolder(final PlaylistHolder holder, final int position) {
			// selectionState picks the icon: 1 shows the unselected box, 2 the selected box, and
			// any other value the option menu icon.
			PlaylistLocal currentItem = playlists.get(position);
			holder.playlist = currentItem;
			if (currentItem.selectionState == 1) holder.optionIcon.setImageResource(R.mipmap.mix_ic_category_unselected);
			else if (currentItem.selectionState == 2) holder.optionIcon.setImageResource(R.mipmap.mix_ic_category_selected);
			else holder.optionIcon.setImageResource(R.mipmap.mix_ic_list_item_option);

			holder.position = position;
			holder.titleView.setText(currentItem.name);
			// The track count comes from one COUNT query per bind on Table_Playlist_Detail. If the
			// cursor has no first row, the info text keeps whatever the recycled view last showed.
			String query = "SELECT COUNT (playlistId) AS Total FROM Table_Playlist_Detail WHERE playlistId = " + currentItem.id;
			Cursor cursor = DatabaseManager.getInstance().rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				int total = cursor.getInt(cursor.getColumnIndex("Total"));
				String info = getString(R.string.common_tracks, total);
				holder.infoView.setText(info);
			}
			if (cursor != null) cursor.close();

			// The sheet gets the position captured at this bind, and rename and delete use it as
			// an index into playlists.
			holder.optionIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (getContext() instanceof FragmentActivity) {
						FragmentManager fm = ((FragmentActivity)getContext()).getSupportFragmentManager();
						PlaylistOptionSheet playlistOptionSheet = PlaylistOptionSheet.newInstance(position);
						playlistOptionSheet.setListener(playlistOptionListener);
						playlistOptionSheet.show(fm, "playlistOptionSheet");
					}
				}
			});
		}

		@Override
		public PlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View itemView = inflater.inflate(R.layout.row_playlist, parent, false);
			PlaylistHolder playlistHolder = new PlaylistHolder(itemView);
			// The tag lets the holder's click handlers, which receive only the view, reach this
			// holder.
			itemView.setTag(playlistHolder);
			return playlistHolder;
		}

		@Override
		public int getItemCount() {
			return playlists.size();
		}
	}

	@Override
	protected int getOptionSheetLayout() {
		return 0;
	}

	/**
	 * position is the row marked by a single delete, or -1 for a bulk delete from the header.
	 * Cancel, back and outside taps reset only that row to 0. OK deletes every row whose state is
	 * 2, however it was marked.
	 */
	private void showDeleteDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.title_dialog_are_you_sure);
		builder.setMessage(R.string.msg_dialog_delete_confirm);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (position >= 0) playlists.get(position).selectionState = 0;
				dialogInterface.dismiss();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (position >= 0) playlists.get(position).selectionState = 0;
			}
		});
		builder.setPositiveButton(R.string.lbl_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				PlaylistLocal playlist;
				// Each selected playlist is removed from Table_Playlist by _id, and its tracks
				// from Table_Playlist_Detail by playlistId, using the same id argument.
				for (int ii = 0; ii < playlists.size(); ii++) {
					if (playlists.get(ii).selectionState == 2) {
						playlist = playlists.get(ii);
						String[] args = new String[] { String.valueOf(playlist.id) };
						DatabaseManager.getInstance().delete("Table_Playlist", "_id = ?", args);
						DatabaseManager.getInstance().delete("Table_Playlist_Detail", "playlistId = ?",
								args);
						// Only playlists with a syncId get a pending delete SyncRecord, carrying
						// the user id and the server object id. A JSONException skips just that
						// record.
						if (!TextUtils.isEmpty(playlist.syncId)) {
							try {
								JSONObject syncData = new JSONObject();
								syncData.put("user_id", Prefs.getUserId());
								syncData.put("playlist_objectId", playlist.syncId);

								String extraData = syncData.toString();
								SyncRecord syncRecord = new SyncRecord("sync_type_playlist",
										"sync_action_delete", "sync_status_pending", extraData);
								syncRecord.save();

							} catch (JSONException e) { }

						}
					}
				}
				// start Sync service
				if (getActivity() != null) {
					// SyncService starts after the loop even when nothing was queued. getActivity
					// is checked because it is null once the fragment is detached.
					Intent intent = new Intent(getActivity(), SyncService.class);
					getActivity().startService(intent);
				}
				// Reloading from the database makes the deleted rows disappear, and the header
				// count is reset to 0.
				loadPlaylists();
				header.selectedCountView.setText("0");
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		});

		builder.show();
	}

	@Override
	protected void setSelectionMode(boolean selectionMode) {
		super.setSelectionMode(selectionMode);
		if (selectionMode) {
			createPlaylistLayout.setVisibility(View.GONE);
		}
		else {
			createPlaylistLayout.setVisibility(View.VISIBLE);
		}
	}
}
