/*
 * Stores each trace as a row of apm_session_traces tagged with its session id; rowid gives the
 * oldest-first order that reads and trims rely on. Any method creates the table on first use.
 */
package com.instabug.apm.storage.handlers.sessiontrace;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;

import com.instabug.apm.cache.ServiceLocator;
import com.instabug.apm.storage.model.SessionTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the session traces in the table apm_session_traces of the host SDK's database.
 */
public class SessionTraceCacheHandlerImpl implements SessionTraceCacheHandler {
    private static final String TABLE = "apm_session_traces";

    private SQLiteDatabase db() {
        SQLiteDatabase db = ServiceLocator.getDatabaseManager().openDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (session_id TEXT, name TEXT, start_time INTEGER, duration INTEGER)");
        return db;
    }

    @Override
    public void clear() {
        db().delete(TABLE, null, null);
    }

    @Override
    public void delete(String sessionId) {
        db().delete(TABLE, "session_id = ?", new String[]{sessionId});
    }

    /**
     * Deletes the session's rows outside the first limit by rowid and returns the number of rows
     * SQLiteDatabase.delete removed. For example, five traces with a limit of 3 delete two and
     * return 2. The limit is bound as text and cast to an integer because selection arguments are
     * strings.
     */
    @Override
    public int countTraces(String sessionId, long limit) {
        return db().delete(TABLE, "session_id = ? AND rowid NOT IN (SELECT rowid FROM " + TABLE
                        + " WHERE session_id = ? ORDER BY rowid LIMIT CAST(? AS INTEGER))",
                new String[]{sessionId, sessionId, String.valueOf(limit)});
    }

    @Override
    public void deleteOlderThan(long age) {
        // The cutoff is now minus age: at 10,000 with an age of 3,000, rows whose start_time is
        // below 7,000 are deleted.
        db().delete(TABLE, "start_time < ?", new String[]{String.valueOf(System.currentTimeMillis() - age)});
    }

    @Nullable
    @Override
    public List<SessionTrace> getTraces(String sessionId) {
        // Always returns a list, which is empty when the session has no traces.
        List<SessionTrace> traces = new ArrayList<>();
        Cursor cursor = db().query(TABLE, new String[]{"name", "start_time", "duration"}, "session_id = ?",
                new String[]{sessionId}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                traces.add(new SessionTrace(cursor.getString(0), cursor.getLong(1), cursor.getLong(2)));
            }
        } finally {
            cursor.close();
        }
        return traces;
    }

    @Override
    public long insert(String sessionId, SessionTrace trace) {
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("name", trace.getName());
        values.put("start_time", trace.getStartTime());
        values.put("duration", trace.getDuration());
        return db().insert(TABLE, null, values);
    }
}
