/*
 * Represents a music track as used across the app: parsed from server JSON, read from and written
 * to a local database, passed between components as a Parcelable, and mapped to a download path on
 * external storage. Two parallel image arrays supply artwork, and JSON-built tracks pick one
 * random index so the small and large images match. Database writes keep only the string fields,
 * while the Parcel carries every field including selectionState.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.gartadex.app.djmix.vip.App;
import com.music.app.dj.nonstop.R;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Track implements Parcelable {

    /**
     * Small artwork images, index-aligned with bigThumbUrls. Both arrays must keep the same length
     * and order because one index is used into both.
     */
    public static final String[] thumbUrls = {
            "https://c2.staticflickr.com/8/7732/27589323131_09b5b985bc_s_d.jpg",
            "https://c2.staticflickr.com/8/7213/27589322871_121cec559b_s_d.jpg",
            "https://c2.staticflickr.com/8/7400/27051730634_a043b55191_s_d.jpg",
            "https://c2.staticflickr.com/8/7434/27589324611_098b747b9d_s_d.jpg",
            "https://c2.staticflickr.com/8/7437/27563209622_699e706806_s_d.jpg",
            "https://c2.staticflickr.com/8/7720/27589322121_9f2166597f_s_d.jpg",
            "https://c2.staticflickr.com/8/7183/27385146590_f53fba59ea_s_d.jpg",
            "https://c2.staticflickr.com/8/7317/27563208952_ae147aab52_s_d.jpg",
            "https://c2.staticflickr.com/8/7740/27589321951_91732e7b8c_s_d.jpg",
            "https://c2.staticflickr.com/8/7060/27563208612_7d1df6fe35_s_d.jpg",
            "https://c2.staticflickr.com/8/7344/27589324081_22a6f96ea3_s_d.jpg",
            "https://c2.staticflickr.com/8/7314/27563208372_4b6e1de494_s_d.jpg",

    };
    /**
     * Large counterpart of each thumbUrls entry at the same index; PlaylistOnline also picks its
     * image from this array.
     */
    public static final String[] bigThumbUrls = {
            "https://c2.staticflickr.com/8/7732/27589323131_6a0e372587_o_d.png",
            "https://c2.staticflickr.com/8/7213/27589322871_12a5ee1f8e_o_d.png",
            "https://c2.staticflickr.com/8/7400/27051730634_317eb17efb_o_d.png",
            "https://c2.staticflickr.com/8/7434/27589324611_ffb2df3b2c_o_d.png",
            "https://c2.staticflickr.com/8/7437/27563209622_e3d69f1e44_o_d.png",
            "https://c2.staticflickr.com/8/7720/27589322121_f7282d6922_o_d.png",
            "https://c2.staticflickr.com/8/7183/27385146590_0094d1dee9_o_d.png",
            "https://c2.staticflickr.com/8/7317/27563208952_7c75b8f351_o_d.png",
            "https://c2.staticflickr.com/8/7740/27589321951_a036e95527_o_d.png",
            "https://c2.staticflickr.com/8/7060/27563208612_f551a61a99_o_d.png",
            "https://c2.staticflickr.com/8/7344/27589324081_9940c78dd4_o_d.png",
            "https://c2.staticflickr.com/8/7314/27563208372_f71f6e9180_o_d.png",

    };


    /**
     * Server-side identifier, stored in the objectId column and read from the JSON key _id.
     */
    public String objectId;
    public String title;
    /**
     * Stream URL, taken from the link_play key and column.
     */
    public String linkPlay;
    public int playTime;
    public int downloadTime;
    public String thumb;
    public String bigThumb;
    public String author;
    /**
     * Not filled by the JSON or cursor constructors; only the Parcel round trip carries it.
     */
    public int selectionState;

    public int cateId;

    public int love;



    /**
     * Leaves bigThumb null and all int fields at 0.
     */
    public Track(String objectId, String title, String thumb, String author, String linkPlay) {
        this.objectId = objectId;
        this.title = title;
        this.thumb = thumb;
        this.author = author;
        this.linkPlay = linkPlay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Missing keys leave string fields null and ints 0, and author is trimmed. Artwork is never
     * read from the JSON. One random index from 0 to thumbUrls.length minus 1 chooses both thumb
     * and bigThumb; for example, index 3 gives the fourth small image and the fourth large one.
     */
    public Track(JSONObject json) throws JSONException {
        if (json.has("_id")) {
            this.objectId = json.getString("_id");
        }

        if (json.has("title")) {
            this.title = json.getString("title");
        }

        if (json.has("author")) {
            this.author = json.getString("author").trim();
        }

        if (json.has("link_play")) {
            this.linkPlay = json.getString("link_play");
        }

        if (json.has("cateId")) {
            this.cateId = json.getInt("cateId");
        }

        if (json.has("playTime")) {
            this.playTime = json.getInt("playTime");
        }

        if (json.has("downloadTime")) {
            this.downloadTime = json.getInt("downloadTime");
        }


        if (json.has("love")) {
            this.love = json.getInt("love");
        }

        int imageIndex = new Random().nextInt(Track.thumbUrls.length);
        this.thumb = Track.thumbUrls[imageIndex];
        this.bigThumb = Track.bigThumbUrls[imageIndex];
    }

    /**
     * Reads each column only if the cursor has it, so partial projections leave the rest at null
     * or 0.
     */
    public Track(Cursor cursor) {
        int objectIdColumnIndex = cursor.getColumnIndex("objectId");
        if (objectIdColumnIndex > -1) {
            this.objectId = cursor.getString(objectIdColumnIndex);
        }

        int titleColumnIndex = cursor.getColumnIndex("title");
        if (titleColumnIndex > -1) {
            this.title = cursor.getString(titleColumnIndex);
        }

        int linkPlayColumnIndex = cursor.getColumnIndex("link_play");
        if (linkPlayColumnIndex > -1) {
            this.linkPlay = cursor.getString(linkPlayColumnIndex);
        }
        int playTimeColumnIndex = cursor.getColumnIndex("playTime");
        if (playTimeColumnIndex > -1) {
            this.playTime = cursor.getInt(playTimeColumnIndex);
        }

        int downloadTimeColumnIndex = cursor.getColumnIndex("downloadTime");
        if (downloadTimeColumnIndex > -1) {
            this.downloadTime = cursor.getInt(downloadTimeColumnIndex);
        }

        int thumbColumnIndex = cursor.getColumnIndex("thumb");
        if (thumbColumnIndex > -1) {
            this.thumb = cursor.getString(thumbColumnIndex);
        }

        int bigThumbColumnIndex = cursor.getColumnIndex("bigThumb");
        if (bigThumbColumnIndex > -1) {
            this.bigThumb = cursor.getString(bigThumbColumnIndex);
        }

        int authorColumnIndex = cursor.getColumnIndex("author");
        if (authorColumnIndex > -1) {
            this.author = cursor.getString(authorColumnIndex);
        }

        int cateIdColumnIndex = cursor.getColumnIndex("cateId");
        if (cateIdColumnIndex > -1) {
            this.cateId = cursor.getInt(cateIdColumnIndex);
        }

        int loveColumnIndex = cursor.getColumnIndex("love");
        if (loveColumnIndex > -1) {
            this.love = cursor.getInt(loveColumnIndex);
        }

    }

    /**
     * Only the six string fields are stored; playTime, downloadTime, cateId, love and selectionState are not
     * written.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("objectId", this.objectId);
        values.put("thumb", this.thumb);
        values.put("bigThumb", this.bigThumb);
        values.put("link_play", this.linkPlay);
        values.put("author", this.author);
        values.put("title", this.title);

        return values;
    }

    /**
     * Joins the storage root, the folder, the sanitized title and ".mp3". For title "Live/Set" and
     * app name "X", this gives <root>/X/Live_Set.mp3.
     */
    public String getLocalPath() {
        return Environment.getExternalStorageDirectory() + getFolderPath() + toFileName(this.title) + ".mp3";
    }

    /**
     * Replaces every slash so the title cannot add path segments. String.valueOf turns a null
     * title into the text "null".
     */
    private static String toFileName(String name) {
        return String.valueOf(name).replace('/', '_');
    }

    /**
     * Needs the App singleton to exist. The result starts and ends with a slash so it can sit
     * between the storage root and the file name.
     */
    public String getFolderPath() {
        return "/" + App.getInstance().getString(R.string.app_name) + "/";
    }

    /**
     * Write order is the contract with the Parcel constructor, so any field added, removed or
     * reordered here must change there too.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.objectId);
        dest.writeString(this.title);
        dest.writeString(this.linkPlay);
        dest.writeString(this.thumb);
        dest.writeInt(this.cateId);
        dest.writeInt(this.playTime);
        dest.writeInt(this.downloadTime);
        dest.writeString(this.author);
        dest.writeInt(this.selectionState);
        dest.writeInt(this.love);
        dest.writeString(this.bigThumb);
    }

    /**
     * Reads the eleven values in the same order writeToParcel wrote them.
     */
    protected Track(Parcel in) {
        this.objectId = in.readString();
        this.title = in.readString();
        this.linkPlay = in.readString();
        this.thumb = in.readString();
        this.cateId = in.readInt();
        this.playTime = in.readInt();
        this.downloadTime = in.readInt();
        this.author = in.readString();
        this.selectionState = in.readInt();
        this.love = in.readInt();
        this.bigThumb = in.readString();
    }

    /**
     * Lets Android rebuild Track objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel source) {
            return new Track(source);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
