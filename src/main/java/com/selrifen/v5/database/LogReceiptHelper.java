/*
 * SQLiteOpenHelper for the local receipt database. getWritableDatabase opens or creates the file,
 * running onCreate the first time. createLogReceipt adds one row per call; repeating the same
 * receipt adds another row, with its own autoincrement id.
 */
package com.selrifen.v5.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of receipts whose confirmation failed, table "log_receipt".
 */
public class LogReceiptHelper extends SQLiteOpenHelper {
    private static final String TABLE = "log_receipt";

    public LogReceiptHelper(Context context) {
        // Schema version 1; raising it makes onUpgrade run.
        super(context, "gamota_log_receipt.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, receipt TEXT, state TEXT,"
                + " target TEXT, signature TEXT, time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored receipt before recreating the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Inserts the receipt; returns its row id, -1 on failure. */
    public long createLogReceipt(LogReceipt logReceipt) {
        ContentValues values = new ContentValues();
        values.put("receipt", logReceipt.getReceipt());
        values.put("state", logReceipt.getState());
        values.put("target", logReceipt.getTarget());
        values.put("signature", logReceipt.getSignature());
        values.put("time", logReceipt.getTime());
        return getWritableDatabase().insert(TABLE, null, values);
    }
}
