package com.instabug.apm.storage.handlers.sessiontrace;

import androidx.annotation.Nullable;

import com.instabug.apm.storage.model.SessionTrace;

import java.util.List;

/**
 * Stored session traces, oldest first.
 */
public interface SessionTraceCacheHandler {
    void clear();

    void delete(String sessionId);

    /**
     * Deletes the session's traces beyond the first {@code limit} and returns how many it deleted.
     */
    int countTraces(String sessionId, long limit);

    /**
     * Deletes the traces that started more than {@code age} milliseconds ago.
     */
    void deleteOlderThan(long age);

    @Nullable
    List<SessionTrace> getTraces(String sessionId);

    /**
     * Returns the row id, or -1 when the trace could not be stored.
     */
    long insert(String sessionId, SessionTrace trace);
}
