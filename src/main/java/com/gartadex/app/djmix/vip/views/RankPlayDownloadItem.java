/*
 * Inflates include_rank_play_download into this RankItemView, adds a rank-type title and a banner
 * image, and lets callers set the title from a string resource. After the superclass consumes the
 * rank data, setData may load a banner picked at random from Track.bigThumbUrls.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.models.Track;
import com.music.app.dj.nonstop.R;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class RankPlayDownloadItem extends RankItemView {
    private ImageView bannerImage;
    private TextView rankTypeView;

    public RankPlayDownloadItem(Context context) {
        super(context);
    }

    public RankPlayDownloadItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankPlayDownloadItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.include_rank_play_download, this, true);
        // Binding runs right after inflation so rankTypeView and bannerImage are found among the
        // new children.
        bindViews();
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        rankTypeView = findViewById(R.id.tvRankType);
        bannerImage = findViewById(R.id.imgBanner);
    }

    /**
     * Takes a string resource id, not a literal string.
     */
    public void setTitleText(int resId) {
        rankTypeView.setText(resId);
    }

    @Override
    public void setData(JSONArray data) throws JSONException {
        // The superclass handles the data first. The banner step below only reads the first
        // element.
        super.setData(data);
        // Loads a banner only when the array is non-empty and its first object has a "thumb" key.
        // For an empty array the banner keeps whatever it showed before.
        if (data.length() > 0 && data.getJSONObject(0).has("thumb")) {
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.mipmap.mix_cover_default_empty)
                    .error(R.mipmap.mix_cover_default_empty);
            // The image is a random entry of Track.bigThumbUrls, with index nextInt(length) in 0
            // to length-1, not the thumb value in the data. Loading through the application
            // instance ties the Glide request to the app's lifetime rather than this view's.
            Glide.with(App.getInstance()).load(Track.bigThumbUrls[new Random().nextInt(Track.bigThumbUrls.length)]).apply(options).into(bannerImage);
        }
    }
}
