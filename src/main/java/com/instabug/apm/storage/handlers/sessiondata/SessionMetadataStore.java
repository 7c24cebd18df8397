/*
 * Lets callers zero every session's counts, add to or overwrite one session's trace count, and add
 * to its uncounted traces.
 */
package com.instabug.apm.storage.handlers.sessiondata;

/**
 * Per-session trace counters.
 */
public interface SessionMetadataStore {
    void resetTraceCounts();

    void incrementTraceCount(String sessionId, int count);

    void setTraceCount(String sessionId, int count);

    void addUncountedTraces(String sessionId, int count);
}
