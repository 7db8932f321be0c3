/*
 * Describes an online playlist that is shown in lists and passed between Android components as a
 * Parcelable. Instances come from explicit values, from a server JSON object, or from a Parcel
 * written by writeToParcel.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.music.app.dj.nonstop.R;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistOnline implements Parcelable{
    public String id;
    public int type;
    public String title;
    public String label;
    public String thumb;

    public PlaylistOnline(String id, int type, String title, String label, String thumb) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.title = title;
        // the thumb argument is ignored; a random stock image is used instead
        this.thumb = Track.bigThumbUrls[new Random().nextInt(Track.bigThumbUrls.length)];
    }

    public int count;

    /**
     * Needs a Context to read the label from resources. The type is always 14 here, whatever the
     * JSON holds. Missing keys leave id, title and thumb null and count 0.
     */
    public PlaylistOnline(JSONObject json, Context ctx) throws JSONException {
        if (json.has("_id")) {
            this.id = json.getString("_id");
        }

        if (json.has("title")) {
            this.title = json.getString("title");
        }

        if (json.has("thumb")) {
            this.thumb = json.getString("thumb");
        }

        if (json.has("count")) {
            this.count = json.getInt("count");
        }

        this.type = 14;
        this.label = ctx.getResources().getString(R.string.lbl_main_tab_trending);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly. count is not written, so a
     * parcelled copy reads it back as 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.type);
        dest.writeString(this.title);
        dest.writeString(this.label);
        dest.writeString(this.thumb);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them: id, type, title, label, thumb.
     */
    protected PlaylistOnline(Parcel in) {
        this.id = in.readString();
        this.type = in.readInt();
        this.title = in.readString();
        this.label = in.readString();
        this.thumb = in.readString();
    }

    public static final Parcelable.Creator<PlaylistOnline> CREATOR = new Parcelable.Creator<PlaylistOnline>() {
        @Override
        public PlaylistOnline createFromParcel(Parcel source) {
            return new PlaylistOnline(source);
        }

        @Override
        public PlaylistOnline[] newArray(int size) {
            return new PlaylistOnline[size];
        }
    };
}
