/*
 * Keeps log lines in one SQLite table whose name is "aclog" plus the given suffix. Rows get an
 * autoincrement id, which grows in insertion order, and a store time in ms. queryOldest, delete,
 * removeBefore and keepNewest rely on that id order to read and trim the oldest rows. Every method
 * locks on the helper, so calls from different threads run one at a time.
 */
package com.fenvevio.aclog.aclog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite store of log lines: one row a line, with the time it was stored.
 */
public class DefaultAcLogDao extends SQLiteOpenHelper implements IAcLogPersist {
    /**
     * Schema version passed to SQLiteOpenHelper; onCreate runs when the database is first created.
     */
    private static final int VERSION = 1;
    private final String table;

    public DefaultAcLogDao(Context context, String dbName, String tableSuffix) {
        super(context, dbName, null, VERSION);
        this.table = "aclog" + tableSuffix;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes the statement harmless when the table is already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, line TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized void insert(List<String> lines) {
        SQLiteDatabase db = getWritableDatabase();
        // One timestamp for the whole batch, so all lines of one insert share a time and
        // removeBefore drops or keeps them together.
        long now = System.currentTimeMillis();
        // The transaction makes the batch all or nothing if the loop throws: endTransaction
        // without setTransactionSuccessful rolls back the rows already inserted.
        db.beginTransaction();
        try {
            for (String line : lines) {
                ContentValues values = new ContentValues();
                values.put("time", now);
                values.put("line", line);
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized int getCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            // COUNT(*) always yields one row; the 0 fallback only covers an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    @Override
    public synchronized Map<Long, String> queryOldest(int limit) {
        Map<Long, String> rows = new LinkedHashMap<>();
        // Ids ascend, so the first rows are the oldest, and the LinkedHashMap keeps that order for
        // the caller. The limit becomes the text of the LIMIT clause.
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{"id", "line"},
                null, null, null, null, "id ASC", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getLong(0), cursor.getString(1));
            }
        }
        return rows;
    }

    @Override
    public synchronized void delete(Collection<Long> ids) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Long id : ids) {
                // One delete per id inside a single transaction; an empty collection commits
                // nothing.
                db.delete(table, "id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized void removeBefore(long timeMillis) {
        // Strictly earlier: a row stored exactly at timeMillis stays.
        getWritableDatabase().delete(table, "time < ?", new String[]{String.valueOf(timeMillis)});
    }

    @Override
    public synchronized void keepNewest(int limit) {
        // Keeps the limit rows with the highest ids. For example, ids 1..10 with limit 3 leave 8,
        // 9 and 10. A limit of 0 selects no ids, so every row goes, while a negative limit means
        // no limit in SQLite, so nothing is deleted.
        getWritableDatabase().execSQL("DELETE FROM " + table + " WHERE id NOT IN (SELECT id FROM "
                + table + " ORDER BY id DESC LIMIT ?)", new Object[]{limit});
    }
}
