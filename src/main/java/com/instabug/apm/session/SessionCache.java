/*
 * Contract for per-session trace storage keyed by session ID: insert returns a long result and
 * getTraces may return null.
 */
package com.instabug.apm.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.storage.model.SessionTrace;

import java.util.List;

public interface SessionCache {
    void delete(@NonNull String sessionId);

    @Nullable
    List<SessionTrace> getTraces(String sessionId);

    long insert(String sessionId, SessionTrace trace);

    void clear();
}
