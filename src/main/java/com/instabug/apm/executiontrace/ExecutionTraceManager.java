/*
 * Records custom execution traces and sends each operation to one of two stores: a session-bound
 * trace store used while a session is running, and a session-less trace database used when none
 * is. Inserts into the session store also keep the session's trace count and remove traces older
 * than the retention duration. Updates and attributes go to whichever store already holds the
 * trace id. All collaborators are fetched from the service locator when the object is built.
 */
package com.instabug.apm.executiontrace;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.instabug.apm.storage.handlers.trace.TraceDatabase;
import com.instabug.apm.storage.handlers.trace.TraceStore;
import com.instabug.apm.storage.handlers.sessiondata.SessionMetadataStore;
import com.instabug.apm.cache.model.ExecutionTrace;
import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.cache.ServiceLocator;
import com.instabug.apm.session.SessionStore;
import com.instabug.apm.logger.internal.ApmLogger;
import com.instabug.library.model.common.Session;

import java.util.List;

@WorkerThread
public class ExecutionTraceManager implements ExecutionTraceRepository {
    /**
     * Holds traces tied to a session id; updateTrace and addAttribute look here first.
     */
    private TraceStore traceStore = ServiceLocator.getTraceStore();
    /**
     * Holds traces inserted while no session was running.
     */
    private TraceDatabase traceDatabase = ServiceLocator.getTraceDatabase();
    private ApmLogger logger = ServiceLocator.getApmLogger();
    private SessionStore sessionManager = ServiceLocator.getSessionStore();

    /**
     * This may be null, and each use checks it, so trace counts are simply not kept when it is
     * absent.
     */
    @Nullable
    private SessionMetadataStore sessionMetadata = ServiceLocator.getSessionMetadataStore();

    private ApmConfig apmConfig = ServiceLocator.getApmConfig();


    /**
     * The per-session maximum is passed in as the limit, and the insert path copies only a
     * positive result into the session metadata.
     */
    private int countTraces(String sessionId, long limit) {
        return traceStore.countTraces(sessionId,limit);
    }

    @Override
    public void stop() {
        traceStore.stop();
        traceDatabase.stop();
        // The metadata store, when present, has its trace counts reset after both stores are
        // stopped.
        if(sessionMetadata != null)sessionMetadata.resetTraceCounts();
    }

    @Override
    public void endOpenTraces() {
        // The task runs on a named single-thread executor, so this returns at once, and the
        // current session is read when the task runs, not when it is queued.
        ServiceLocator.getSingleThreadExecutor("execution_traces_stop_thread_executor").execute(
                new Runnable() {
                    @Override
                    public void run() {
                        Session currentSession = ServiceLocator.getSessionStore().getSession();
                        if (currentSession != null) {
                            List<ExecutionTrace> traces = getTracesForSession(currentSession.getId());

                            if (traces != null) {
                                for (ExecutionTrace trace : traces) {
                                    // An end time of -1 marks a trace that is still open, and it
                                    // is closed with the elapsed wall time: a start at 1000 ms and
                                    // a current time of 1500 ms give a duration of 500.
                                    if (trace.getEndTime() == -1) {
                                        updateTrace(trace.getId(), System.currentTimeMillis() - trace.getStartTime());
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void clear() {
        traceStore.clear();
        traceDatabase.clear();
    }

    @Override
    public synchronized long insertCustomTrace(long id, String name, long duration) {
        Session session = sessionManager.getSession();
        if (session != null) {

            // While a session runs, the trace is stored against that session's id; the flag is
            // false here, while the session-less insert below passes true.
            boolean inserted = traceStore.insertCustomTrace(id, session.getId(), name, duration, false);
            if (inserted) {
                if (sessionMetadata != null) {
                    // The stored count goes up by one first. Then, if counting the stored traces
                    // (capped at the per-session maximum) gives a positive number, that number
                    // replaces the incremented count.
                    sessionMetadata.incrementTraceCount(session.getId(), 1);
                    int tracesCount = countTraces(session.getId(),apmConfig.getMaxTracesPerSession());
                    if (tracesCount > 0) {
                        sessionMetadata.setTraceCount(session.getId(), tracesCount);
                    }
                }
                // Each successful session insert also removes traces beyond the configured
                // retention duration.
                deleteTraces(apmConfig.getTraceRetentionDuration());
            } else {
                logger.warn("Session meta data was not updated. Failed to insert custom trace " + name);
            }
            return id;
        }
        // no running session: keep the trace in the session-less store
        boolean inserted = traceDatabase.insertCustomTrace(id, name, duration, true);
        // A return of -1 tells the caller that the session-less insert did not happen.
        return inserted ? id : -1;
    }

    public void deleteTraces(long retentionDuration){
        traceStore.deleteTraces(retentionDuration);
    }

    @Nullable
    public List<ExecutionTrace> getTracesForSession(String sessionId){
        return traceStore.getTracesForSession(sessionId);
    }


    @Nullable
    @Override
    public List<ExecutionTrace> getTraces(String sessionId) {
        return traceStore.getTraces(sessionId);
    }

    @Override
    public synchronized int updateTrace(long id, long duration) {
        // The session store is checked first, with the database as the fallback; the last argument
        // is true exactly when no session is running at update time.
        if(traceStore.isTraceStored(id)){
            return traceStore.updateTrace(id, duration, sessionManager.getSession() == null);
        }
        return traceDatabase.updateTrace(id, duration, sessionManager.getSession() == null);
    }

    @Override
    public void addAttribute(long id, @NonNull String key, @NonNull String value, @Nullable String sessionId) {
        // Both stores are checked on their own, so an id found in both gets the attribute written
        // to each.
        if(traceStore.isTraceStored(id)){
            traceStore.addAttribute(id,key,value,sessionId);
        }
        if(traceDatabase.isTraceStored(id)){
            traceDatabase.addAttribute(id,key,value,sessionId);
        }
    }
}
