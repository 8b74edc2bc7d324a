/*
 * Keeps the server's profile text in a one-row SQLite table so that it survives restarts. open
 * must be called first, because it sets the database that the other methods read and write.
 * saveProfile overwrites row 1, and getProfile wraps that row's text in a ReaderProfile.
 */
package com.ralnenor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of the shuttle's configuration profile for this device: one table holding the
 * profile text last fetched from the server.
 */
public class ProfileDatabase extends SQLiteOpenHelper {

    private static final String NAME = "ralnenor_profile.db";
    private static final String TABLE = "profile";
    /**
     * Every save uses this id, so the table holds at most one row.
     */
    private static final long ROW = 1;

    /**
     * The field is null until open(), so hasProfile, getProfile and saveProfile throw
     * NullPointerException if called before it.
     */
    private SQLiteDatabase database;

    public ProfileDatabase(Context context) {
        // Schema version 1; the helper runs onCreate to make the table on the first open of a new
        // database.
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, settings TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        database = getWritableDatabase();
    }

    public boolean hasProfile() {
        // Counts rows instead of reading the text; since saves always write row 1, the count is 0
        // or 1.
        return DatabaseUtils.queryNumEntries(database, TABLE) > 0;
    }

    /** The stored profile, or null when there is none. */
    public ReaderProfile getProfile() {
        Cursor cursor = database.rawQuery("SELECT settings FROM " + TABLE + " WHERE id = ?", new String[] {String.valueOf(ROW)});
        try {
            // moveToFirst is false when no row exists, which gives null; the finally block closes
            // the cursor on both paths.
            return cursor.moveToFirst() ? new ReaderProfile(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /** Stores the profile text, replacing any earlier one. */
    public void saveProfile(String settings) {
        ContentValues values = new ContentValues();
        values.put("id", ROW);
        values.put("settings", settings);
        // replace inserts the row or, when id 1 already exists, replaces it, so a second save
        // still leaves one row.
        database.replace(TABLE, null, values);
    }
}
