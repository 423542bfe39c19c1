/*
 * Defines the SQLite database that stores known locks: one table, t_lock, keyed by MAC address
 * with a display name. DatabaseManager uses the one-argument constructor, which fixes the file
 * name and schema version.
 */
package com.weldator.lock.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final static String DB_NAME = "weldator.db";
    private final static int VERSION = 1;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Uses weldator.db at schema version 1. The other constructor lets a caller choose both.
     */
    public DatabaseHelper(Context context){
        super(context,DB_NAME,null,VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // mac is the primary key, so each lock appears at most once.
        String sql = "create table if not exists t_lock(mac varchar(20) primary key, name varchar(12))";
        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
