package com.instabug.apm.storage.handlers.trace;

import androidx.annotation.Nullable;
import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.storage.handlers.sessiondata.SessionMetadataStore;
import java.util.concurrent.Executor;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class TraceCacheManagerImpl implements TraceCacheManager {
    public TraceCacheManagerImpl(TraceStore traceStore, TraceDatabase traceDatabase, ApmConfig apmConfig, Executor executor, @Nullable SessionMetadataStore sessionMetadataStore) {
    }
}
