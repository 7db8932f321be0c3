/*
 * Models one queued sync operation stored in the Table_Sync table. A record is built with its
 * type, action, status and payload, stamped with the current time, and saved through the shared
 * DatabaseManager. A record read back from a cursor restores each column that is present.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.gartadex.app.djmix.vip.database.DatabaseManager;

public class SyncRecord {

    public int id;
    public String action;
    public String data;
    public long refId;
    public String refTable;
    public String status;
    public String type;
    public String createdAt;


    /**
     * createdAt stores the construction time as epoch milliseconds in decimal text.
     */
    public SyncRecord(String type, String action, String status, String data, String refTable, long refId) {
        this.action = action;
        this.data = data;
        this.refId = refId;
        this.refTable = refTable;
        this.status = status;
        this.type = type;
        this.createdAt = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Maps the fields onto the createdAt and sync_* columns; id is left out of the values.
     */
    private ContentValues buildValues() {

        ContentValues values = new ContentValues();
        values.put("createdAt", this.createdAt);
        values.put("sync_action", this.action);
        values.put("sync_data", this.data);
        values.put("sync_ref_id", this.refId);
        values.put("sync_ref_table", this.refTable);
        values.put("sync_status", this.status);
        values.put("sync_type", this.type);

        return values;
    }

    /**
     * Returns whatever DatabaseManager.insert returns for the new row.
     */
    public long save() {
        return DatabaseManager.getInstance().insert("Table_Sync", this.buildValues());
    }

    /**
     * Used for records that are not tied to a row: refTable stays null and refId stays 0 in the
     * saved values.
     */
    public SyncRecord(String type, String action, String status, String data) {
        this.action = action;
        this.data = data;

        this.status = status;
        this.type = type;
        this.createdAt = String.valueOf(System.currentTimeMillis());
    }



    /**
     * Each column is looked up by name and read only when getColumnIndex finds it, so a query that
     * selects a subset of columns leaves the others at null or 0.
     */
    public SyncRecord(Cursor cursor) {


        int idIndex = cursor.getColumnIndex("_id");
        if (idIndex > -1) {
            this.id = cursor.getInt(idIndex);
        }

        int actionIndex = cursor.getColumnIndex("sync_action");
        if (actionIndex > -1) {
            this.action = cursor.getString(actionIndex);
        }

        int dataIndex = cursor.getColumnIndex("sync_data");
        if (dataIndex > -1) {
            this.data = cursor.getString(dataIndex);
        }

        int refIdIndex = cursor.getColumnIndex("sync_ref_id");
        if (refIdIndex > -1) {
            this.refId = cursor.getLong(refIdIndex);
        }

        int refTableIndex = cursor.getColumnIndex("sync_ref_table");
        if (refTableIndex > -1) {
            this.refTable = cursor.getString(refTableIndex);
        }

        int statusIndex = cursor.getColumnIndex("sync_status");
        if (statusIndex > -1) {
            this.status = cursor.getString(statusIndex);
        }

        int typeIndex = cursor.getColumnIndex("sync_type");
        if (typeIndex > -1) {
            this.type = cursor.getString(typeIndex);
        }

        int createdAtIndex = cursor.getColumnIndex("createdAt");
        if (createdAtIndex > -1) {
            this.createdAt = cursor.getString(createdAtIndex);
        }

    }
}
