/*
 * Maps APM sessions to rows of apm_sessions, one row per session id, and back to ApmSession
 * objects. Every access goes through db(), which creates the table on demand, so no method needs
 * setup first. Reads build lists in rowid order through query, and single-row lookups take the
 * first element or null. Updates are keyed by id and run inside exceptionHandler, while
 * insertSession writes directly and reports a failed insert with a warning and a null result.
 */
package com.instabug.apm.storage.handlers.sessiondata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.handler.session.SessionDatabase;
import com.instabug.apm.cache.model.ApmSession;
import com.instabug.apm.logger.internal.ApmLogger;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.utils.stability.execution.Executable;
import com.instabug.library.internal.utils.stability.handler.exception.ExceptionHandler;
import com.instabug.library.model.common.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the APM sessions in the table apm_sessions of the host SDK's database. Writes run through
 * the exception handler.
 */
public class SessionDbHandler implements SessionDatabase {
    private static final String TABLE = "apm_sessions";

    private final DatabaseManager databaseManager;
    private final ExceptionHandler exceptionHandler;
    private final ApmLogger logger;

    public SessionDbHandler(DatabaseManager databaseManager, ExceptionHandler exceptionHandler, ApmLogger logger) {
        this.databaseManager = databaseManager;
        this.exceptionHandler = exceptionHandler;
        this.logger = logger;
    }

    /**
     * Runs CREATE TABLE IF NOT EXISTS on each open, so the first call of any method makes the
     * table and later calls leave it as is; id is the primary key, so ids are unique.
     */
    private SQLiteDatabase db() {
        SQLiteDatabase db = databaseManager.openDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id TEXT PRIMARY KEY, platform TEXT, os TEXT,"
                + " app_version TEXT, uuid TEXT, duration INTEGER, start_timestamp INTEGER,"
                + " start_nano_time INTEGER, end_reason INTEGER, share_status INTEGER,"
                + " exit_timestamp INTEGER, exit_code INTEGER)");
        return db;
    }

    /**
     * Reads all columns and relies on their CREATE TABLE order. Indices 0 to 9 map to id through
     * share_status, and exit_timestamp and exit_code are not read into ApmSession. The cursor is
     * closed even if reading throws.
     */
    @NonNull
    private List<ApmSession> query(@Nullable String selection, @Nullable String[] args, String orderBy, @Nullable String limit) {
        List<ApmSession> sessions = new ArrayList<>();
        Cursor cursor = db().query(TABLE, null, selection, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                sessions.add(new ApmSession(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getLong(6),
                        cursor.getLong(7), cursor.getInt(8), cursor.getInt(9)));
            }
        } finally {
            cursor.close();
        }
        return sessions;
    }

    @Nullable
    private static ApmSession first(List<ApmSession> sessions) {
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    /**
     * One UPDATE matched on id; an id with no row changes nothing.
     */
    private void update(final String sessionId, final ContentValues values) {
        exceptionHandler.execute(new Executable() {
            @Override
            public void execute() {
                db().update(TABLE, values, "id = ?", new String[]{sessionId});
            }
        });
    }

    @NonNull
    @Override
    public List<ApmSession> getSessions() {
        return query(null, null, "rowid", null);
    }

    @Nullable
    @Override
    public ApmSession getSessionById(String sessionId) {
        // LIMIT 1 on the primary key; the result is null when the id is not stored.
        return first(query("id = ?", new String[]{sessionId}, "rowid", "1"));
    }

    /**
     * Keeps only the sessionLimit rows with the highest rowids. With five rows and a limit of 3,
     * the subquery selects rowids 5, 4 and 3, and rows 1 and 2 are deleted. A limit of 0 deletes
     * every row; a negative limit means no bound in SQLite, so nothing is deleted.
     */
    @Override
    public void deleteSessions(final int sessionLimit) {
        exceptionHandler.execute(new Executable() {
            @Override
            public void execute() {
                db().execSQL("DELETE FROM " + TABLE + " WHERE rowid NOT IN"
                        + " (SELECT rowid FROM " + TABLE + " ORDER BY rowid DESC LIMIT ?)", new Object[]{sessionLimit});
            }
        });
    }

    /**
     * Runs one update per id with the same values; an empty list writes nothing.
     */
    @Override
    public void updateSessions(@NonNull List<String> sessionIds, int shareStatus) {
        ContentValues values = new ContentValues();
        values.put("share_status", shareStatus);
        for (String sessionId : sessionIds) {
            update(sessionId, values);
        }
    }

    @Override
    public void updateSessionMetrics(@NonNull String sessionId, long exitTimeStamp, int exitCode) {
        ContentValues values = new ContentValues();
        values.put("exit_timestamp", exitTimeStamp);
        values.put("exit_code", exitCode);
        update(sessionId, values);
    }

    /**
     * New rows start with duration, end_reason and share_status at -1, platform set to android,
     * and exit_timestamp and exit_code NULL. SQLiteDatabase.insert returns -1 on failure, for
     * example when the id already exists; in that case this method logs a warning and returns
     * null.
     */
    @Nullable
    @Override
    public ApmSession insertSession(@NonNull Session session) {
        ApmSession apmSession = new ApmSession(session.getId(), "android", session.getOs(), session.getAppVersion(),
                session.getUuid(), -1, session.getStartTimestampMicros(), session.getStartNanoTime(), -1, -1);
        ContentValues values = new ContentValues();
        values.put("id", apmSession.getId());
        values.put("platform", apmSession.getPlatform());
        values.put("os", apmSession.getOs());
        values.put("app_version", apmSession.getAppVersion());
        values.put("uuid", apmSession.getUuid());
        values.put("duration", apmSession.getDurationMicros());
        values.put("start_timestamp", apmSession.getStartTimestampMicros());
        values.put("start_nano_time", apmSession.getStartNanoTime());
        values.put("end_reason", apmSession.getEndReason());
        values.put("share_status", apmSession.getShareStatus());
        if (db().insert(TABLE, null, values) == -1) {
            logger.warn("Failed to store APM session " + session.getId());
            return null;
        }
        return apmSession;
    }

    /**
     * Finds the row with the largest rowid below that of the given session. For the oldest session
     * it returns null. It also returns null for an id not in the table, because the subquery
     * yields NULL and no row compares true.
     */
    @Nullable
    @Override
    public ApmSession getPreviousSession(String sessionId) {
        return first(query("rowid < (SELECT rowid FROM " + TABLE + " WHERE id = ?)", new String[]{sessionId},
                "rowid DESC", "1"));
    }

    /**
     * Writes only duration and end_reason; the other columns keep their stored values.
     */
    @Override
    public void saveSession(@NonNull ApmSession session) {
        ContentValues values = new ContentValues();
        values.put("duration", session.getDurationMicros());
        values.put("end_reason", session.getEndReason());
        update(session.getId(), values);
    }
}
