package com.instabug.apm.storage.handlers.trace;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public interface TraceCacheManager {
}
