/*
 * Declares the APM session lifecycle and storage: starting, ending and reading the current
 * session, and listing, fetching, deleting, or updating the share status or exit metrics of stored
 * sessions.
 */
package com.instabug.apm.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.ApmSession;
import com.instabug.library.model.common.Session;

import java.util.List;

public interface SessionStore {

    @NonNull
    List<ApmSession> getSessions();

    @Nullable
    Session getSession();

    @Nullable
    ApmSession getSessionById(String sessionId);

    void deleteSessions(int count);

    void updateSessions(@NonNull List<String> sessionIds, int shareStatus);

    void updateSessionMetrics(@NonNull String sessionId, long exitTimeStamp, int exitCode);

    void startSession(@NonNull Session session);

    void endSession(int reason);
}
