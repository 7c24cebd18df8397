/*
 * Subclasses TraceStoreImpl on the apm_sessionless_execution_traces table. It overrides the
 * database hook to use the manager given to the constructor instead of the one from
 * ServiceLocator.
 */
package com.instabug.apm.storage.handlers.trace;

import androidx.annotation.Nullable;

import com.instabug.apm.logger.internal.ApmLogger;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;

/**
 * The session-less traces, kept like TraceStoreImpl's in their own tables.
 */
public class TraceDatabaseImpl extends TraceStoreImpl implements TraceDatabase {
    @Nullable
    private final DatabaseManager databaseManager;

    public TraceDatabaseImpl(@Nullable DatabaseManager databaseManager, ApmLogger logger) {
        super("apm_sessionless_execution_traces");
        this.databaseManager = databaseManager;
    }

    @Override
    DatabaseManager databaseManager() {
        return databaseManager;
    }

    @Override
    public boolean insertCustomTrace(long id, String name, long duration, boolean sessionless) {
        // Stores the trace with a null session_id, so session-filtered reads never return it.
        return insertCustomTrace(id, null, name, duration, sessionless);
    }
}
