/*
 * Builds a side menu of six fixed entries and opens the matching screen when one is tapped. The
 * constructor fills items with icon and label resource pairs, and onBindViewHolder draws each pair
 * and tags its row with the row's position. The adapter itself is the click listener for every
 * row, and it reads that tag to pick the activity. The order of items and the cases in onClick
 * must stay in step; inserting an entry in one place but not the other opens the wrong screen.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gartadex.app.djmix.vip.activities.download.DownloadActivity;
import com.gartadex.app.djmix.vip.activities.favorite.FavoriteActivity;
import com.gartadex.app.djmix.vip.activities.history.HistoryActivity;
import com.gartadex.app.djmix.vip.activities.playlist.PlaylistActivity;
import com.gartadex.app.djmix.vip.activities.search.SearchActivity;
import com.gartadex.app.djmix.vip.activities.setting.SettingActivity;
import com.gartadex.app.djmix.vip.models.IntPair;
import com.music.app.dj.nonstop.R;

import java.util.ArrayList;

public class LeftMenuAdapter extends RecyclerView.Adapter<LeftMenuAdapter.MenuViewHolder> implements View.OnClickListener {
    /**
     * Each IntPair holds a drawable resource in first and a string resource in second; the list
     * does not change after construction.
     */
    private ArrayList<IntPair> items = new ArrayList<>();
    /**
     * Taken from the first parent in onCreateViewHolder and reused for the color lookup in
     * onBindViewHolder.
     */
    private Context context;

    public LeftMenuAdapter() {
        items.add(new IntPair(R.mipmap.mix_ic_main_search, R.string.title_activity_search));
        items.add(new IntPair(R.mipmap.mix_ic_user_panel_history, R.string.lbl_left_menu_history));
        items.add(new IntPair(R.mipmap.mix_ic_user_panel_playlist, R.string.lbl_left_menu_playlist));
        items.add(new IntPair(R.mipmap.mix_ic_user_panel_like, R.string.lbl_left_menu_favorites));
        items.add(new IntPair(R.mipmap.mix_ic_user_panel_download, R.string.lbl_left_menu_downloads));
        items.add(new IntPair(R.mipmap.mix_ic_user_panel_setting, R.string.lbl_left_menu_settings));
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        AppCompatTextView tvTitle = holder.itemView.findViewById(R.id.tvTitle);
        tvTitle.setText(getItem(position).second);
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(getItem(position).first, 0, 0, 0);

        // Tint the left compound drawable
        Drawable leftDrawable = DrawableCompat.wrap(tvTitle.getCompoundDrawables()[0]);
        // Index 0 of getCompoundDrawables is the left slot set just above. SRC_IN replaces the
        // icon's colors with red while keeping its alpha shape.
        DrawableCompat.setTint(leftDrawable, ContextCompat.getColor(context, R.color.red));
        DrawableCompat.setTintMode(leftDrawable, PorterDuff.Mode.SRC_IN);

        // The position is autoboxed into the tag so the shared onClick can recover which row was
        // tapped.
        holder.itemView.setTag(position);
    }

    public IntPair getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onClick(View v) {
        // Unboxes the tag set in onBindViewHolder; for example, a row bound at position 2 opens
        // PlaylistActivity.
        int position = (int) v.getTag();
        Intent intent = null;

        switch (position) {
            case 0:
                intent = new Intent(v.getContext(), SearchActivity.class);
                break;
            case 1:
                intent = new Intent(v.getContext(), HistoryActivity.class);
                break;
            case 2:
                intent = new Intent(v.getContext(), PlaylistActivity.class);
                break;
            case 3:
                intent = new Intent(v.getContext(), FavoriteActivity.class);
                break;
            case 4:
                intent = new Intent(v.getContext(), DownloadActivity.class);
                break;
            case 5:
                intent = new Intent(v.getContext(), SettingActivity.class);
                break;
        }
        // A position outside 0 to 5 leaves intent null, so nothing is started.
        if (intent != null) {
            v.getContext().startActivity(intent);
        }
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.row_left_menu, parent, false);
        // One listener, this adapter, serves every row; the row's tag tells them apart.
        view.setOnClickListener(this);
        return new MenuViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class MenuViewHolder extends RecyclerView.ViewHolder {
        public MenuViewHolder(View itemView) {
            super(itemView);
        }
    }

}
