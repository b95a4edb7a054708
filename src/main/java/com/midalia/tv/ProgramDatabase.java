/*
 * Opens the app's onlinetv.db SQLite file at version 1, holding the programm table of channel,
 * title, start, end and date. Those four columns are indexed to serve the duplicate check made
 * before inserts. Callers run openWritable or openReadable to fill db before use, and close to
 * release it.
 */
package com.midalia.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class ProgramDatabase extends SQLiteOpenHelper {

    private Cursor cursor = null;
    public SQLiteDatabase db = null;

    public ProgramDatabase(Context context) {
        super(context, "onlinetv.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS programm (_id INTEGER PRIMARY KEY AUTOINCREMENT,channel TEXT DEFAULT '',title TEXT DEFAULT '',start INTEGER DEFAULT 0,end INTEGER DEFAULT 0,date TEXT DEFAULT '')");
        db.execSQL("CREATE INDEX IF NOT EXISTS pr_ind ON programm(channel,start,end,date)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void openReadable() {
        db = getReadableDatabase();
    }

    public void insertProgram(String channel, String title, long start, long end, String date, SQLiteStatement statement) {
        try {
            // Clears the previous row's values. Column 1, _id, is never bound and stays null, so
            // SQLite assigns the next id.
            statement.clearBindings();
            statement.bindString(2, channel);
            statement.bindString(3, title);
            statement.bindLong(4, start);
            statement.bindLong(5, end);
            statement.bindString(6, date);
            // A failed insert is skipped silently, and the surrounding transaction goes on.
            statement.execute();
        } catch (Exception ignored) {

        }
    }

    public void openWritable() {
        db = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        if (cursor != null) cursor.close();
        if (db != null) db.close();
        super.close();
    }
}
