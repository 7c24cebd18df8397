/*
 * Owns the current APM session and saves sessions through the session database. Starting builds a
 * task that runs, through the exception handler, on the sync executor and, under the plugin lock,
 * inserts the session and notifies session listeners. Ending copies the session with its measured
 * duration and end reason, clears it, and saves the copy on the same executor. The current session
 * is shared across threads through a volatile field with synchronized accessors. A start is
 * ignored while a session is current or a start is pending, and only endSession clears the pending
 * marker.
 */
package com.instabug.apm.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.APMPlugin;
import com.instabug.apm.cache.handler.session.SessionDatabase;
import com.instabug.apm.cache.model.ApmSession;
import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.cache.ServiceLocator;
import com.instabug.apm.logger.internal.ApmLogger;
import com.instabug.library.internal.utils.stability.execution.Executable;
import com.instabug.library.internal.utils.stability.handler.exception.ExceptionHandler;
import com.instabug.library.model.common.Session;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class SessionManager implements SessionStore {
    @NonNull
    private final ApmConfig settings;
    @NonNull
    private final SessionDatabase sessionDatabase;
    @NonNull
    private final ExceptionHandler exceptionHandler;
    @NonNull
    private final ApmLogger logger;
    /**
     * This is set when a start is launched and cleared only by endSession. While it is non-null,
     * startSession returns early, even if the insert produced no session.
     */
    @Nullable
    private Runnable pendingStartTask;
    /**
     * The field is volatile and is read and written only through the synchronized getter and
     * setter.
     */
    @Nullable
    private volatile ApmSession currentSession;
    @NonNull
    private final Executor executor;


    public SessionManager(
            @NonNull ApmConfig settings,
            @NonNull SessionDatabase sessionDatabase,
            @NonNull ExceptionHandler exceptionHandler,
            @NonNull ApmLogger logger
    ) {
        this.settings = settings;
        this.sessionDatabase = sessionDatabase;
        this.exceptionHandler = exceptionHandler;
        this.logger = logger;
        // Session inserts and saves for start and end run on this executor.
        executor = ServiceLocator.getSyncExecutor();

    }


    @Override
    @NonNull
    public List<ApmSession> getSessions() {
        return sessionDatabase.getSessions();
    }

    @Override
    @Nullable
    public ApmSession getSessionById(String sessionId) {
        return sessionDatabase.getSessionById(sessionId);
    }

    @Override
    public void deleteSessions(int sessionLimit) {
        sessionDatabase.deleteSessions(sessionLimit);
    }

    @Override
    public void updateSessions(@NonNull List<String> sessionIds, int shareStatus) {
        sessionDatabase.updateSessions(sessionIds, shareStatus);
    }

    @Override
    public void updateSessionMetrics(@NonNull final String sessionId,final long exitTimeStamp,final int exitCode) {
        // The update runs on the background executor, so it may land after this method returns.
        ServiceLocator.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                sessionDatabase.updateSessionMetrics(sessionId,exitTimeStamp,exitCode);
            }
        });
    }

    @Override
    public void startSession(@NonNull final Session session) {
        // There are three guards, in this order: APM disabled, a session already current, or a
        // start already launched.
        if (!settings.isEnabled()) {
            return;
        }
        if (getSession() != null) {
            return;
        }
        if(pendingStartTask != null){
            return;
        }

        // The task is kept only as a marker that a start was launched, and it runs right away
        // below.
        pendingStartTask = createStartSessionTask(session);

        if (settings.isEnabled()) {
            pendingStartTask.run();
        }
    }

    @NonNull
    private Runnable createStartSessionTask(final @NonNull Session session) {
        return new Runnable() {
            @Override
            public void run() {
                exceptionHandler.execute(
                        new Executable() {
                            @Override
                            public void execute() {
                                executor.execute(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // The check is repeated under the lock because the
                                                // one in startSession was made without it, and a
                                                // second start that slips through is logged and
                                                // skipped.
                                                synchronized (APMPlugin.lock) {
                                                    if (getSession() == null) {
                                                        // The inserted session becomes current only here, on
                                                        // the executor thread, and getSession returns null
                                                        // until then.
                                                        setCurrentSession(sessionDatabase.insertSession(session));
                                                        ApmSession currentSession = getSession();
                                                        if(currentSession != null) {
                                                            // Listeners get the new session and the stored
                                                            // session before it, looked up by the new session's
                                                            // id.
                                                            SessionEvents.notifyNewSession(currentSession, sessionDatabase.getPreviousSession(currentSession.getId()));
                                                        }
                                                    }else {
                                                        logger.warn("Attempted to start session while another session is already running. Skipping..");
                                                    }
                                                }
                                            }
                                        }
                                );

                            }
                        }
                );

            }
        };
    }

    @Override
    @Nullable
    public synchronized ApmSession getSession() {
        return currentSession;
    }

    private synchronized void setCurrentSession(@Nullable ApmSession session) {
        currentSession = session;
    }


    @Override
    public void endSession(final int reason) {

        exceptionHandler.execute(
                new Executable() {
                    @Override
                    public void execute() {

                        // This is cleared first, so a later startSession is allowed even when no
                        // session was current.
                        pendingStartTask = null;
                        final ApmSession session = getSession();
                        if (session != null) {
                            long sessionStartNanoTime = session.getStartNanoTime();
                            // The duration comes from the monotonic clock: a start at
                            // 1_000_000_000 ns and an end at 3_500_000_000 ns give 2_500_000
                            // microseconds.
                            final long sessionDurationMicro = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - sessionStartNanoTime);
                            // The session's fields are copied into a new record with the measured
                            // duration and the end reason, and the last field is set to -1.
                            final ApmSession newSession = new ApmSession(
                                    session.getId(),
                                    session.getPlatform(),
                                    session.getOs(),
                                    session.getAppVersion(),
                                    session.getUuid(),
                                    sessionDurationMicro, //duration
                                    session.getStartTimestampMicros(),
                                    session.getStartNanoTime(),
                                    reason,
                                    -1
                            );

                            // The session is cleared before the save is queued, so it stops being
                            // current at once, even though it is saved later.
                            setCurrentSession(null);
                            executor.execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            sessionDatabase.saveSession(newSession);
                                        }
                                    }
                            );
                            logger.debug("Ending session #" + newSession.getId());
                        } else {
                            logger.warn("Attempted to end session without calling start");

                        }
                    }
                }
        );
    }
}
