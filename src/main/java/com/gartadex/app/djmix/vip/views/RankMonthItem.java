/*
 * Inflates include_rank_month_item into this RankItemView and looks up a month label and a banner
 * view on top of the views the superclass binds. RankMonthsContainer sets the text, colours and
 * data of these views.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.music.app.dj.nonstop.R;

public class RankMonthItem extends RankItemView {
    public TextView monthView;
    public View bannerView;

    public RankMonthItem(Context context) {
        super(context);
    }

    public RankMonthItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankMonthItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.include_rank_month_item, this, true);
        // Binding runs right after inflation so the lookups find the freshly added children.
        bindViews();
    }

    @Override
    protected void bindViews() {
        // The superclass lookup runs first, so its views are bound before the month-specific ones.
        super.bindViews();
        monthView = findViewById(R.id.tvMonth);
        bannerView = findViewById(R.id.banner);
    }
}
