/*
 * Shows trend playlists, one row for each JSONObject added through addItem. Tapping a row opens
 * RankDetailActivity with that row's playlistInfo as an extra. addItem and clear change the list
 * without notifying, so the caller must refresh the view after using them.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.views.TrendSingleRow;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TrendAdapter extends RecyclerView.Adapter<TrendViewHolder> {
    private ArrayList<JSONObject> jsonItems = new ArrayList<>();

    @Override
    public void onBindViewHolder(TrendViewHolder holder, int position) {
        TrendSingleRow row = (TrendSingleRow) holder.itemView;
        // The click listener is attached only after bind has parsed the JSON. A JSONException is
        // printed and sent to Crashlytics instead of escaping the bind.
        try {
            row.bind(jsonItems.get(position));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), RankDetailActivity.class);
                    intent.putExtra("EXTRA_PLAYLIST_INFO", row.playlistInfo);
                    v.getContext().startActivity(intent);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    public void clear() {
        jsonItems.clear();
    }

    @Override
    public TrendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No layout is inflated; each row is a TrendSingleRow created from the parent's context.
        TrendSingleRow row = new TrendSingleRow(parent.getContext());
        return new TrendViewHolder(row);
    }

    @Override
    public int getItemCount() {
        return jsonItems.size();
    }

    public void addItem(JSONObject playlistJson) {
        jsonItems.add(playlistJson);
    }
}
