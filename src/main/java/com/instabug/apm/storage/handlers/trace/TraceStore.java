package com.instabug.apm.storage.handlers.trace;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.ExecutionTrace;

import java.util.List;

/**
 * Execution traces recorded in a session, oldest first. A duration of -1 marks an open trace.
 */
public interface TraceStore {
    /**
     * Deletes the session's traces beyond the first {@code limit} and returns how many it keeps.
     */
    int countTraces(String sessionId, long limit);

    void stop();

    void clear();

    /**
     * False when the trace could not be stored, e.g. its id is taken.
     */
    boolean insertCustomTrace(long id, @Nullable String sessionId, String name, long duration, boolean sessionless);

    /**
     * Deletes the traces that started more than {@code retentionDuration} milliseconds ago.
     */
    void deleteTraces(long retentionDuration);

    @Nullable
    List<ExecutionTrace> getTracesForSession(String sessionId);

    @Nullable
    List<ExecutionTrace> getTraces(String sessionId);

    boolean isTraceStored(long id);

    /**
     * Returns the number of traces updated.
     */
    int updateTrace(long id, long duration, boolean noRunningSession);

    void addAttribute(long id, @NonNull String key, @NonNull String value, @Nullable String sessionId);
}
