/*
 * Offers the same insert, update, attribute and clear operations as TraceStore, but
 * insertCustomTrace takes no session id.
 */
package com.instabug.apm.storage.handlers.trace;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Execution traces recorded while no session runs.
 */
public interface TraceDatabase {
    void stop();

    void clear();

    boolean insertCustomTrace(long id, String name, long duration, boolean sessionless);

    boolean isTraceStored(long id);

    int updateTrace(long id, long duration, boolean noRunningSession);

    void addAttribute(long id, @NonNull String key, @NonNull String value, @Nullable String sessionId);
}
