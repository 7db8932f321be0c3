/*
 * Defines the SQLite schema of main.db at version 2: favorites, downloads, playlists, playlist
 * entries, pending sync records and play history. SQLiteOpenHelper calls onCreate when the file
 * does not exist yet and onUpgrade when an existing file has an older version. onCreate builds the
 * version 2 layout directly, while onUpgrade brings version 1 files to the same layout by adding
 * the bigThumb column.
 */
package com.gartadex.app.djmix.vip.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_FILE = "main.db";
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on existing databases; fresh installs only
     * run onCreate.
     */
    private static final int CURRENT_VERSION = VERSION_2;

    public DbHelper(Context context) {
        super(context, DB_FILE, null, CURRENT_VERSION);
    }

    /**
     * Fresh installs get bigThumb from these statements, never from onUpgrade; IF NOT EXISTS
     * leaves any table already present unchanged.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Table for favorites
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "Table_Favorites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, objectId TEXT, thumb TEXT, bigThumb TEXT, cateId INTEGER, author TEXT, link_play TEXT, sync_id TEXT, title TEXT )");

        // Table for download
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "Table_Download ( _id INTEGER PRIMARY KEY AUTOINCREMENT, objectId TEXT, thumb TEXT, bigThumb TEXT, author TEXT, status TEXT, sync_id TEXT, link_play TEXT, createdAt TEXT, title TEXT )");

        // Table for playlist
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "Table_Playlist ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,sync_id TEXT, createdAt TEXT )");

        // Table for playlist-detail
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "Table_Playlist_Detail ( _id INTEGER PRIMARY KEY AUTOINCREMENT, playlistId INTEGER,objectId TEXT, sync_id TEXT, thumb TEXT, bigThumb TEXT, author TEXT, link_play TEXT, title TEXT )");

        // Table for sync records
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "Table_Sync ( _id INTEGER PRIMARY KEY AUTOINCREMENT, sync_data TEXT,sync_action TEXT, sync_type TEXT, sync_ref_table TEXT, sync_ref_id TEXT, createdAt TEXT, sync_status TEXT )");

        // Table for histories play
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "Table_Histories ( _id INTEGER PRIMARY KEY AUTOINCREMENT, objectId TEXT, thumb TEXT, bigThumb TEXT, author TEXT, link_play TEXT, createdAt TEXT, title TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version 1 database gets the new columns; Table_Playlist and Table_Sync are left
        // unchanged by this upgrade.
        if(oldVersion == VERSION_1) {
            db.execSQL(addColumn("Table_Download", "bigThumb", "TEXT"));
            db.execSQL(addColumn("Table_Histories", "bigThumb", "TEXT"));
            db.execSQL(addColumn("Table_Favorites", "bigThumb", "TEXT"));
            db.execSQL(addColumn("Table_Playlist_Detail", "bigThumb", "TEXT"));
        }
    }

    /**
     * For example addColumn("Table_Download", "bigThumb", "TEXT") gives "ALTER TABLE
     * Table_Download ADD COLUMN bigThumb TEXT;"; parts are joined without quoting, so only fixed
     * identifiers belong here.
     */
    private String addColumn(String table, String name, String type) {
        return "ALTER TABLE " + table + " ADD COLUMN " + name + " " + type + ";";
    }
}
