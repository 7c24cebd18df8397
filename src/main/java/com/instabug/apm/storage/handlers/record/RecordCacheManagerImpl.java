package com.instabug.apm.storage.handlers.record;

import androidx.annotation.Nullable;
import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.storage.handlers.sessiondata.SessionMetadataStore;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class RecordCacheManagerImpl implements RecordCacheManager {
    public RecordCacheManagerImpl(RecordStore recordStore, RecordDatabase recordDatabase, ApmConfig apmConfig, @Nullable SessionMetadataStore sessionMetadataStore) {
    }
}
