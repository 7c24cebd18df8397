/*
 * Keeps session traces in the session trace handler and mirrors each successful insert into
 * per-session counters in the session metadata store, then prunes by the configured trace
 * threshold. Dependencies are taken from ServiceLocator once, when an instance is built.
 */
package com.instabug.apm.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.instabug.apm.cache.ServiceLocator;
import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.storage.handlers.sessiondata.SessionMetadataStore;
import com.instabug.apm.storage.handlers.sessiontrace.SessionTraceCacheHandler;
import com.instabug.apm.storage.model.SessionTrace;

import java.util.List;

@WorkerThread
public class SessionCacheImpl implements SessionCache {

    /**
     * Resolved at construction, so a later ServiceLocator.reset does not rebind an existing
     * instance.
     */
    private SessionTraceCacheHandler traceStore = ServiceLocator.getSessionTraceCacheHandler();
    /**
     * May be null as declared; every use is guarded, so counters are skipped when it is missing.
     */
    @Nullable
    private SessionMetadataStore sessionMetadata = ServiceLocator.getSessionMetadataStore();
    private ApmConfig coreConfig = ServiceLocator.getApmConfig();


    @Override
    public void clear() {
        traceStore.clear();

        // Resetting the counts keeps the metadata in line with the emptied trace storage.
        if (sessionMetadata != null) sessionMetadata.resetTraceCounts();
    }

    @Override
    public void delete(@NonNull String sessionId) {
        traceStore.delete(sessionId);
    }

    /**
     * Delegates to the handler with the limit; insert treats a positive result as a number of
     * traces to record as uncounted.
     */
    private int countTraces(String sessionId, long limit) {
        return traceStore.countTraces(sessionId, limit);
    }

    public void deleteOlderThan(long age) {
        traceStore.deleteOlderThan(age);
    }

    @Override
    @Nullable
    public List<SessionTrace> getTraces(String sessionId) {
        return traceStore.getTraces(sessionId);
    }

    @Override
    public long insert(String sessionId, SessionTrace trace) {
        long inserted = traceStore.insert(sessionId, trace);
        // A failed insert returns before any counter update or pruning, so the counts only reflect
        // stored traces.
        if (inserted == -1) return inserted; // handle insertion error

        // update counter
        if (sessionMetadata != null) {
            sessionMetadata.incrementTraceCount(sessionId, 1);

            // Example: if the handler returns 2 for this session against the session trace
            // threshold, 2 uncounted traces are added; 0 or less adds nothing.
            int uncountedTraces = countTraces(
                    sessionId,
                    coreConfig.getSessionTraceThreshold()
            );
            if (uncountedTraces > 0) sessionMetadata.addUncountedTraces(
                    sessionId,
                    uncountedTraces
            );
        }

        // Pruning runs after every successful insert, even without a metadata store, with the
        // configured trace threshold passed as the age argument.
        deleteOlderThan(coreConfig.getTraceThreshold());

        return inserted;
    }
}
