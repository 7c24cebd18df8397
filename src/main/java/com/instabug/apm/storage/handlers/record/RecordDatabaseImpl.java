package com.instabug.apm.storage.handlers.record;

import androidx.annotation.Nullable;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class RecordDatabaseImpl implements RecordDatabase {
    public RecordDatabaseImpl(@Nullable DatabaseManager databaseManager) {
    }
}
