/*
 * Keeps a SQLite log of force-stopped packages in one table. insert appends a row stamped with the
 * current time, delete prunes rows older than the show period, and selectForcedList reads back the
 * recent ones, one per package. Calls need no set order: selectForcedList applies the same time
 * cut itself, so delete only keeps the table from growing.
 */
package com.wf.wfbattery.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wf.wfbattery.config.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Packages the app force-stopped, each with the time it was stopped. Entries count for
 * Config.FORCE_STOP_APP_SHOW_PERIOD (40 minutes). Each call opens the database and closes it again.
 */
public class BatteryDb extends SQLiteOpenHelper {

    private static final String DB_NAME = "battery.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_FORCE_STOP = "force_stop";
    private static final String COL_ID = "_id";
    private static final String COL_PACKAGE = "package_name";
    private static final String COL_TIME = "stop_time";

    public BatteryDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No unique constraint on the package column, so each stop of the same package adds its
        // own row; selectForcedList folds them together.
        db.execSQL("CREATE TABLE " + TABLE_FORCE_STOP + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_PACKAGE + " TEXT NOT NULL, "
                + COL_TIME + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Records pkg as stopped now.
     */
    public void insert(String pkg) {
        ContentValues values = new ContentValues();
        values.put(COL_PACKAGE, pkg);
        // Epoch milliseconds, the same clock that delete and selectForcedList subtract the period
        // from.
        values.put(COL_TIME, System.currentTimeMillis());
        try {
            getWritableDatabase().insert(TABLE_FORCE_STOP, null, values);
        } finally {
            close();
        }
    }

    /**
     * Drops the entries older than FORCE_STOP_APP_SHOW_PERIOD.
     */
    public void delete() {
        // Example: with a period of 2,400,000 ms and now at 10,000,000, limit is 7,600,000. A row
        // stamped exactly 7,600,000 survives here and is still listed by selectForcedList's >=
        // test, so the two agree on the boundary.
        long limit = System.currentTimeMillis() - Config.FORCE_STOP_APP_SHOW_PERIOD;
        try {
            getWritableDatabase().delete(TABLE_FORCE_STOP, COL_TIME + " < ?",
                    new String[]{String.valueOf(limit)});
        } finally {
            close();
        }
    }

    /**
     * Packages stopped within FORCE_STOP_APP_SHOW_PERIOD, each once, newest first.
     */
    public List<String> selectForcedList() {
        List<String> list = new ArrayList<>();
        long limit = System.currentTimeMillis() - Config.FORCE_STOP_APP_SHOW_PERIOD;
        Cursor cursor = null;
        try {
            // GROUP BY package with MAX(time) gives one row per package at its latest stop.
            // Example: a stopped at 100 and 300, b at 200, yields a (300) then b (200). Column 0
            // is the package name.
            cursor = getReadableDatabase().query(TABLE_FORCE_STOP,
                    new String[]{COL_PACKAGE, "MAX(" + COL_TIME + ") AS last_time"},
                    COL_TIME + " >= ?", new String[]{String.valueOf(limit)},
                    COL_PACKAGE, null, "last_time DESC");
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            // The cursor stays null when the query itself throws, and close() still runs.
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return list;
    }
}
