/*
 * Stores traces in a table named by the constructor and their key-value attributes in a companion
 * table with the suffix _attributes. Each method opens the database through the overridable
 * databaseManager() hook and creates both tables if missing. Attributes have no foreign key, so
 * each delete path calls deleteOrphanAttributes afterwards to drop the attributes of removed
 * traces. Reads return traces in rowid order and turn a stored duration into an end time.
 */
package com.instabug.apm.storage.handlers.trace;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.ServiceLocator;
import com.instabug.apm.cache.model.ExecutionTrace;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the traces and their attributes in two tables of the host SDK's database. The start time
 * is the insert time.
 */
public class TraceStoreImpl implements TraceStore {
    private final String table;

    public TraceStoreImpl() {
        this("apm_execution_traces");
    }

    /**
     * Lets a subclass such as TraceDatabaseImpl reuse this logic on another table name.
     */
    TraceStoreImpl(String table) {
        this.table = table;
    }

    /**
     * Overridable so a subclass can supply its own manager; db() calls it on every access.
     */
    DatabaseManager databaseManager() {
        return ServiceLocator.getDatabaseManager();
    }

    private SQLiteDatabase db() {
        SQLiteDatabase db = databaseManager().openDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table
                + " (id INTEGER UNIQUE, session_id TEXT, name TEXT, start_time INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table
                + "_attributes (trace_id INTEGER, key TEXT, value TEXT, PRIMARY KEY (trace_id, key))");
        return db;
    }

    /**
     * Removes attribute rows whose trace_id matches no trace in the main table.
     */
    private void deleteOrphanAttributes(SQLiteDatabase db) {
        db.delete(table + "_attributes", "trace_id NOT IN (SELECT id FROM " + table + ")", null);
    }

    /**
     * Keeps the session's first limit traces by rowid, then returns how many remain. For example,
     * five traces with a limit of 3 delete two and return 3; with two traces, nothing is deleted
     * and it returns 2.
     */
    @Override
    public int countTraces(String sessionId, long limit) {
        SQLiteDatabase db = db();
        db.delete(table, "session_id = ? AND rowid NOT IN (SELECT rowid FROM " + table
                        + " WHERE session_id = ? ORDER BY rowid LIMIT CAST(? AS INTEGER))",
                new String[]{sessionId, sessionId, String.valueOf(limit)});
        deleteOrphanAttributes(db);
        return (int) DatabaseUtils.queryNumEntries(db, table, "session_id = ?", new String[]{sessionId});
    }

    @Override
    public void stop() {
        clear();
    }

    @Override
    public void clear() {
        SQLiteDatabase db = db();
        db.delete(table, null, null);
        deleteOrphanAttributes(db);
    }

    @Override
    public boolean insertCustomTrace(long id, @Nullable String sessionId, String name, long duration, boolean sessionless) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("session_id", sessionId);
        values.put("name", name);
        // The start time is the wall-clock time in milliseconds at insert.
        values.put("start_time", System.currentTimeMillis());
        values.put("duration", duration);
        // insert returns -1 on failure, such as a duplicate id under the UNIQUE constraint, and
        // this method then returns false.
        return db().insert(table, null, values) != -1;
    }

    @Override
    public void deleteTraces(long retentionDuration) {
        SQLiteDatabase db = db();
        // Deletes traces inserted before now minus retentionDuration; at 100,000 with a retention
        // of 30,000, anything that started before 70,000 is removed.
        db.delete(table, "start_time < ?", new String[]{String.valueOf(System.currentTimeMillis() - retentionDuration)});
        deleteOrphanAttributes(db);
    }

    @Nullable
    @Override
    public List<ExecutionTrace> getTracesForSession(String sessionId) {
        SQLiteDatabase db = db();
        List<ExecutionTrace> traces = new ArrayList<>();
        Cursor cursor = db.query(table, new String[]{"id", "name", "start_time", "duration"}, "session_id = ?",
                new String[]{sessionId}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                long startTime = cursor.getLong(2);
                long duration = cursor.getLong(3);
                // A duration of -1 stays -1 as the end time; otherwise end = start + duration,
                // e.g. 5,000 + 120 = 5,120.
                traces.add(new ExecutionTrace(cursor.getLong(0), cursor.getString(1), startTime,
                        duration == -1 ? -1 : startTime + duration, getAttributes(db, cursor.getLong(0))));
            }
        } finally {
            cursor.close();
        }
        return traces;
    }

    /**
     * Runs one extra query per trace. The key is part of the primary key, so each key maps to one
     * value, and a trace with no attributes gets an empty map.
     */
    private Map<String, String> getAttributes(SQLiteDatabase db, long id) {
        Map<String, String> attributes = new HashMap<>();
        Cursor cursor = db.query(table + "_attributes", new String[]{"key", "value"}, "trace_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                attributes.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return attributes;
    }

    @Nullable
    @Override
    public List<ExecutionTrace> getTraces(String sessionId) {
        return getTracesForSession(sessionId);
    }

    @Override
    public boolean isTraceStored(long id) {
        return DatabaseUtils.queryNumEntries(db(), table, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    @Override
    public int updateTrace(long id, long duration, boolean noRunningSession) {
        ContentValues values = new ContentValues();
        values.put("duration", duration);
        // Returns the number of rows changed: 0 for an unknown id, and at most 1 because id is
        // UNIQUE.
        return db().update(table, values, "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public void addAttribute(long id, @NonNull String key, @NonNull String value, @Nullable String sessionId) {
        ContentValues values = new ContentValues();
        values.put("trace_id", id);
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE overwrites the value when the trace already has this key. The trace id
        // is not checked, so an attribute for an unknown id stays until the next delete path
        // clears orphans.
        db().insertWithOnConflict(table + "_attributes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
