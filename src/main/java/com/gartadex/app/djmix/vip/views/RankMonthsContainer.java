/*
 * Lays out a grid of twelve RankMonthItem views inflated from include_rank_months and prepares
 * them in one pass. Each item receives a click listener that opens RankDetailActivity with its own
 * PlaylistOnline extra, a two-digit month label, a text colour and a banner colour. bindData then
 * hands each item the JSON array stored under that same two-digit key. Item N always pairs with
 * key and label N zero-padded to two digits, resource names ending in N, and the value N+1 in its
 * PlaylistOnline.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.music.app.dj.nonstop.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All setup happens in the constructors. Once built, the only data entry point is bindData.
 */
public class RankMonthsContainer extends RelativeLayout {
    /**
     * Public, so callers can reach individual months directly. Each field is set once in initViews
     * from rankItem1 through rankItem12.
     */
    public RankMonthItem monthItem1;
    public RankMonthItem monthItem2;
    public RankMonthItem monthItem3;
    public RankMonthItem monthItem4;
    public RankMonthItem monthItem5;
    public RankMonthItem monthItem6;
    public RankMonthItem monthItem7;
    public RankMonthItem monthItem8;
    public RankMonthItem monthItem9;
    public RankMonthItem monthItem10;
    public RankMonthItem monthItem11;
    public RankMonthItem monthItem12;

    public RankMonthsContainer(Context context) {
        super(context);
        initViews();
    }

    public RankMonthsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RankMonthsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot true makes the layout's views children of this container, so the lookups
        // below find them.
        inflater.inflate(R.layout.include_rank_months, this, true);
        // The assignments assume include_rank_months declares each rankItemN as a RankMonthItem. Any
        // other view type throws ClassCastException here.
        monthItem1 = findViewById(R.id.rankItem1);
        monthItem2 = findViewById(R.id.rankItem2);
        monthItem3 = findViewById(R.id.rankItem3);
        monthItem4 = findViewById(R.id.rankItem4);
        monthItem5 = findViewById(R.id.rankItem5);
        monthItem6 = findViewById(R.id.rankItem6);
        monthItem7 = findViewById(R.id.rankItem7);
        monthItem8 = findViewById(R.id.rankItem8);
        monthItem9 = findViewById(R.id.rankItem9);
        monthItem10 = findViewById(R.id.rankItem10);
        monthItem11 = findViewById(R.id.rankItem11);
        monthItem12 = findViewById(R.id.rankItem12);
        // Builds a fresh Intent on each click. Strings are read from resources at click time
        // rather than captured when the listener is created.
        monthItem1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                // Item 1 passes "0", the value 2, the shared common_chart_play string, its own
                // common_chart_t1 title and an empty string. putExtra accepts this object only
                // because PlaylistOnline is Serializable or Parcelable.
                intent.putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 2, getResources().getString(R.string.common_chart_play), getResources().getString(R.string.common_chart_t1), ""));
                getContext().startActivity(intent);
            }
        });
        // Item 2 differs from item 1 only by passing 3 and common_chart_t2. Each later listener
        // continues the pattern, with the value always one above the item number.
        monthItem2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 3, getResources().getString(R.string.common_chart_play), getResources().getString(R.string.common_chart_t2), ""));
                getContext().startActivity(intent);
            }
        });
        monthItem3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 4, getResources().getString(R.string.common_chart_play), getResources().getString(R.string.common_chart_t3), ""));
                getContext().startActivity(intent);
            }
        });
        monthItem4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 5, getResources().getString(R.string.common_chart_play), getResources().getString(R.string.common_chart_t4), ""));
                getContext().startActivity(intent);
            }
        });
        monthItem5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 6, getResources().getString(R.string.common_chart_play), getResources().getString(R.string.common_chart_t5), ""));
                getContext().startActivity(intent);
            }
        });
        monthItem6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 7, getResources().getString(R.string.common_chart_play), getResources().getString(R.string.common_chart_t6), ""));
                getContext().startActivity(intent);
            }
        });
        monthItem7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 8, getResources().getString(R.string.common_chart_play), getResources().getString(R.string.common_chart_t7), ""));
                getContext().startActivity(intent);
            }
        });
        monthItem8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 9, getResources().getString(R.string.common_chart_play), getResources().getString(R.string.common_chart_t8), ""));
                getContext().startActivity(intent);
            }
        });
        monthItem9.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 10, getResources().getString(R.string.common_chart_play), getResources().getString(R.string.common_chart_t9), ""));
                getContext().startActivity(intent);
            }
        });
        monthItem10.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 11, getResources().getString(R.string.common_chart_play), getResources().getString(R.string.common_chart_t10), ""));
                getContext().startActivity(intent);
            }
        });
        monthItem11.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 12, getResources().getString(R.string.common_chart_play), getResources().getString(R.string.common_chart_t11), ""));
                getContext().startActivity(intent);
            }
        });
        // The last item passes 13 with common_chart_t12. Adding a month means extending every
        // block in this method in step.
        monthItem12.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", new PlaylistOnline("0", 13, getResources().getString(R.string.common_chart_play), getResources().getString(R.string.common_chart_t12), ""));
                getContext().startActivity(intent);
            }
        });

        // These writes rely on each item's bindViews having already set monthView and bannerView.
        // A null reference there throws NullPointerException during construction.
        monthItem1.monthView.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_1_tv_month));
        monthItem2.monthView.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_2_tv_month));
        monthItem3.monthView.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_3_tv_month));
        monthItem4.monthView.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_4_tv_month));
        monthItem5.monthView.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_5_tv_month));
        monthItem6.monthView.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_6_tv_month));
        monthItem7.monthView.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_7_tv_month));
        monthItem8.monthView.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_8_tv_month));
        monthItem9.monthView.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_9_tv_month));
        monthItem10.monthView.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_10_tv_month));
        monthItem11.monthView.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_11_tv_month));
        monthItem12.monthView.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_12_tv_month));

        // Labels are zero-padded so they read the same as the keys bindData looks up. For example,
        // item 9 shows "09" and reads data under "09".
        monthItem1.monthView.setText("01");
        monthItem2.monthView.setText("02");
        monthItem3.monthView.setText("03");
        monthItem4.monthView.setText("04");
        monthItem5.monthView.setText("05");
        monthItem6.monthView.setText("06");
        monthItem7.monthView.setText("07");
        monthItem8.monthView.setText("08");
        monthItem9.monthView.setText("09");
        monthItem10.monthView.setText("10");
        monthItem11.monthView.setText("11");
        monthItem12.monthView.setText("12");

        // Banner colours come from per-month resources, so each month can be restyled without
        // changing this code.
        monthItem1.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_1_bannner_view));
        monthItem2.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_2_bannner_view));
        monthItem3.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_3_bannner_view));
        monthItem4.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_4_bannner_view));
        monthItem5.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_5_bannner_view));
        monthItem6.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_6_bannner_view));
        monthItem7.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_7_bannner_view));
        monthItem8.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_8_bannner_view));
        monthItem9.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_9_bannner_view));
        monthItem10.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_10_bannner_view));
        monthItem11.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_11_bannner_view));
        monthItem12.bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_12_bannner_view));
    }

    /**
     * Expects an object with twelve array values keyed "01" to "12". Any other keys are ignored.
     */
    public void bindData(JSONObject data) throws JSONException {
        // Items are filled in order, and getJSONArray throws JSONException for a missing or
        // non-array key. If "05" is absent, items 1 to 4 are already updated and items 5 to 12
        // keep their previous data.
        monthItem1.setData(data.getJSONArray("01"));
        monthItem2.setData(data.getJSONArray("02"));
        monthItem3.setData(data.getJSONArray("03"));
        monthItem4.setData(data.getJSONArray("04"));
        monthItem5.setData(data.getJSONArray("05"));
        monthItem6.setData(data.getJSONArray("06"));
        monthItem7.setData(data.getJSONArray("07"));
        monthItem8.setData(data.getJSONArray("08"));
        monthItem9.setData(data.getJSONArray("09"));
        monthItem10.setData(data.getJSONArray("10"));
        monthItem11.setData(data.getJSONArray("11"));
        monthItem12.setData(data.getJSONArray("12"));
    }
}
