package com.instabug.apm.manager.monitor.tracker;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public interface SessionTracker {
}
