/*
 * Opens a second SQLite database file in the app's private files directory, and closes databases
 * and cursors while discarding any error from close. Every method is static.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public final class DatabaseManager2 {
    private static final String DB_FILE_NAME = "/smartmedic2.db";

    /**
     * The leading slash joins the name onto the directory path. Flags 0 opens read-write without
     * creating the file, so a missing file makes openDatabase throw.
     */
    public static SQLiteDatabase openDatabase(Context context) {
        String appDataPath = context.getFilesDir().getAbsolutePath();
        File dbFile = new File(new StringBuilder().insert(0, appDataPath).append(DB_FILE_NAME).toString());
        String dbPath = dbFile.getAbsolutePath();
        return SQLiteDatabase.openDatabase(dbPath, null, 0);
    }

    /**
     * A null database is ignored, and any exception from close is discarded.
     */
    public static void closeDatabaseSafely(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.close();
            } catch (Exception e) {
            }
        }
    }

    public static void closeDatabase(SQLiteDatabase db) {
        closeDatabaseSafely(db);
    }

    public static void closeCursorSafely(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    public static void closeCursor(Cursor cursor) {
        closeCursorSafely(cursor);
    }
}
