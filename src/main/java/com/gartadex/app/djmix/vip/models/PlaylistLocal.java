/*
 * Represents a locally stored playlist, built from a server JSON object or a database cursor, and
 * turned back into ContentValues for writing. Only name and createdAt go into the ContentValues;
 * id and syncId are read from cursor columns but never written here.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistLocal {

    public int id;
    public String syncId;
    public String name;
    public String createdAt;
    public int selectionState;


    public PlaylistLocal(String name, String createdAt) {
        this.name = name;
        this.createdAt = createdAt;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", this.name);
        values.put("createdAt", this.createdAt);

        return values;
    }


    /**
     * Each key is optional, and a missing one leaves its field null. Names are trimmed of
     * surrounding whitespace.
     */
    public PlaylistLocal(JSONObject json) throws JSONException {


        if (json.has("_id")) {
            this.syncId = json.getString("_id");
        }

        if (json.has("_created_at")) {
            this.createdAt = json.getString("_created_at");
        }

        if (json.has("playlist_name")) {
            this.name = json.getString("playlist_name").trim();
        }



    }


    public PlaylistLocal(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("_id"));
        this.syncId = cursor.getString(cursor.getColumnIndex("sync_id"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.createdAt = cursor.getString(cursor.getColumnIndex("createdAt"));

    }
}
