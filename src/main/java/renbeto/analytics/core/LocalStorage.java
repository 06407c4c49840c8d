/*
 * Keeps message strings under long keys in one SQLite table, so they survive a restart. The
 * methods are synchronized on this instance; a second instance opened on the same file does not
 * share that lock.
 */
package renbeto.analytics.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Messages kept across restarts, in an SQLite database named for the app key.
 */
final class LocalStorage extends SQLiteOpenHelper {
    private static final String TABLE = "messages";

    LocalStorage(Context context, String appKey) {
        // One file per app key. For example, app key app-key gives ua_app-key.db, at schema
        // version 1.
        super(context, "ua_" + appKey + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key INTEGER PRIMARY KEY makes key the rowid, so a repeated key is a conflict.
        db.execSQL("CREATE TABLE " + TABLE + " (key INTEGER PRIMARY KEY, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized Map<Long, String> query() {
        // HashMap, so rows come back in no set order; an empty table gives an empty map.
        Map<Long, String> messages = new HashMap<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"key", "data"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                messages.put(cursor.getLong(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    synchronized void save(Map<Long, String> messages) {
        SQLiteDatabase db = getWritableDatabase();
        // All rows or none: if an insert throws, setTransactionSuccessful is skipped and
        // endTransaction rolls back.
        db.beginTransaction();
        try {
            for (Map.Entry<Long, String> entry : messages.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("key", entry.getKey());
                values.put("data", entry.getValue());
                // CONFLICT_REPLACE makes saving an existing key overwrite its data instead of
                // failing.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized void delete(Collection<Long> keys) {
        SQLiteDatabase db = getWritableDatabase();
        // One DELETE per key with no transaction, so a failure partway leaves the earlier keys
        // deleted. A key that is not present deletes nothing.
        for (Long key : keys) {
            db.delete(TABLE, "key = ?", new String[]{Long.toString(key)});
        }
    }
}
