package com.instabug.apm.storage.handlers.record;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public interface RecordDatabase {
}
