/*
 * Base view for a ranking tile that fills its three title rows from a JSON array of tracks. Each
 * constructor calls inflateLayout before the subclass constructor's body runs, so subclass fields
 * are not yet set at that point. setData works only after bindViews has filled rowViews.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartadex.app.djmix.vip.models.Track;
import com.music.app.dj.nonstop.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A chart tile listing the titles of its first three tracks. Subclasses inflate their own layout,
 * which holds the three rows tvRank1 to tvRank3, and then call bindViews.
 */
public abstract class RankItemView extends RelativeLayout {
    private TextView[] rowViews;

    public RankItemView(Context context) {
        super(context);
        inflateLayout();
    }

    public RankItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public RankItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    protected abstract void inflateLayout();

    protected void bindViews() {
        rowViews = new TextView[]{
                findViewById(R.id.tvRank1),
                findViewById(R.id.tvRank2),
                findViewById(R.id.tvRank3)};
    }

    /**
     * Row i shows the title of track i; rows past the end of the array are emptied.
     */
    public void setData(JSONArray data) throws JSONException {
        // Example: a two-track array sets rows one and two to their titles and empties row three,
        // and tracks past the third are ignored. A malformed entry throws JSONException, leaving
        // the later rows as they were.
        for (int i = 0; i < rowViews.length; i++) {
            if (i < data.length()) {
                rowViews[i].setText(new Track(data.getJSONObject(i)).title);
            } else {
                rowViews[i].setText("");
            }
        }
    }
}
