package com.instabug.apm.cache.handler.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.ApmSession;
import com.instabug.library.model.common.Session;

import java.util.List;

/**
 * The stored APM sessions, oldest first.
 */
public interface SessionDatabase {
    @NonNull
    List<ApmSession> getSessions();

    @Nullable
    ApmSession getSessionById(String sessionId);

    /**
     * Keeps only the newest {@code sessionLimit} sessions.
     */
    void deleteSessions(int sessionLimit);

    void updateSessions(@NonNull List<String> sessionIds, int shareStatus);

    void updateSessionMetrics(@NonNull String sessionId, long exitTimeStamp, int exitCode);

    /**
     * Stores the core session as a new running APM session; null when it could not be stored.
     */
    @Nullable
    ApmSession insertSession(@NonNull Session session);

    /**
     * The session stored just before the given one, or null.
     */
    @Nullable
    ApmSession getPreviousSession(String sessionId);

    /**
     * Stores the duration and end reason of an ended session.
     */
    void saveSession(@NonNull ApmSession session);
}
