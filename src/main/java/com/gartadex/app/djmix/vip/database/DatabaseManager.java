/*
 * Keeps one DbHelper behind a lazily created singleton and exposes playlist lookups, row counts, a
 * playlist membership check and thin pass-throughs for insert, query, update and delete. The
 * lookup and counting methods open the readable database and close their cursor before returning.
 * rawQuery and query hand back an open cursor that the caller owns. Inserts replace any row they
 * conflict with instead of failing.
 */
package com.gartadex.app.djmix.vip.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.models.PlaylistLocal;

public class DatabaseManager {

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares one
     * helper.
     */
    private static DatabaseManager instance;

    private DbHelper helper;

    private DatabaseManager() {
        // Built with the application-wide context from App, so the helper lives as long as this
        // singleton.
        helper = new DbHelper(App.getInstance());
    }

    public static DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Returns the first row whose _id matches as a PlaylistLocal, or null when none does; the
     * cursor is closed right after, so PlaylistLocal must copy what it needs in its constructor.
     */
    public PlaylistLocal getPlaylistById(String id) {
        PlaylistLocal playlist = null;
        Cursor cursor = helper.getReadableDatabase().query("Table_Playlist", null, "_id = ?", new String[]{id}, null, null, null);
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            playlist = new PlaylistLocal(cursor);
        }
        cursor.close();
        return playlist;
    }

    /**
     * Same as getPlaylistById but matched on name; if several playlists share a name, only the
     * first row returned is used.
     */
    public PlaylistLocal getPlaylistByName(String name) {
        PlaylistLocal playlist = null;
        Cursor cursor = helper.getReadableDatabase().query("Table_Playlist", null, "name = ?", new String[]{name}, null, null, null);
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            playlist = new PlaylistLocal(cursor);
        }
        cursor.close();
        return playlist;
    }

    /**
     * Counts by fetching only the _id column and taking the cursor's row count; a null whereClause
     * counts the whole table.
     */
    public int countRows(String table, String whereClause, String[] whereArgs) {
        Cursor cursor = helper.getReadableDatabase().query(table, new String[]{"_id"}, whereClause, whereArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The int playlistId is bound as a string; true when at least one Table_Playlist_Detail row
     * links this playlist to this objectId.
     */
    public boolean isInPlaylist(int playlistId, String objectId) {
        Cursor cursor = helper.getReadableDatabase().query("Table_Playlist_Detail", null, "playlistId=? AND objectId=?", new String[]{String.valueOf(playlistId), objectId}, null, null, null);
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    /**
     * With CONFLICT_REPLACE a row that clashes on a unique key is deleted and the new one
     * inserted; returns the new row id, or -1 on error.
     */
    public long insert(String table, ContentValues values) {
        return helper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The caller must close the returned cursor.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return helper.getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String whereClause, String[] whereArgs, String groupBy, String having, String order, String limit) {
        return helper.getReadableDatabase().query(table, columns, whereClause, whereArgs, groupBy, having, order, limit);
    }

    /**
     * Returns the number of rows deleted.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return helper.getWritableDatabase().delete(table, whereClause, whereArgs);
    }
    
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return helper.getWritableDatabase().update(table, values, whereClause, whereArgs);
    }
}
