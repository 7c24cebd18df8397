/*
 * Each write first makes sure a row exists for the session, then applies one SET clause to it; the
 * table is created on first use.
 */
package com.instabug.apm.storage.handlers.sessiondata;

import android.database.sqlite.SQLiteDatabase;

import com.instabug.apm.cache.ServiceLocator;

/**
 * Keeps the counters in the table apm_session_metadata of the host SDK's database.
 */
public class SessionMetadataStoreImpl implements SessionMetadataStore {
    private static final String TABLE = "apm_session_metadata";

    private SQLiteDatabase db() {
        SQLiteDatabase db = ServiceLocator.getDatabaseManager().openDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (session_id TEXT PRIMARY KEY,"
                + " trace_count INTEGER NOT NULL DEFAULT 0, uncounted_traces INTEGER NOT NULL DEFAULT 0)");
        return db;
    }

    /**
     * INSERT OR IGNORE creates a zeroed row only when none exists, so the UPDATE always has a row
     * to change. For example, incrementing a new session by 3 inserts 0, then sets trace_count = 0
     * + 3 = 3.
     */
    private void update(String set, String sessionId, int count) {
        SQLiteDatabase db = db();
        db.execSQL("INSERT OR IGNORE INTO " + TABLE + " (session_id) VALUES (?)", new Object[]{sessionId});
        db.execSQL("UPDATE " + TABLE + " SET " + set + " WHERE session_id = ?", new Object[]{count, sessionId});
    }

    @Override
    public void resetTraceCounts() {
        // Zeroes both counters on every row but keeps the rows.
        db().execSQL("UPDATE " + TABLE + " SET trace_count = 0, uncounted_traces = 0");
    }

    @Override
    public void incrementTraceCount(String sessionId, int count) {
        update("trace_count = trace_count + ?", sessionId, count);
    }

    @Override
    public void setTraceCount(String sessionId, int count) {
        update("trace_count = ?", sessionId, count);
    }

    @Override
    public void addUncountedTraces(String sessionId, int count) {
        update("uncounted_traces = uncounted_traces + ?", sessionId, count);
    }
}
