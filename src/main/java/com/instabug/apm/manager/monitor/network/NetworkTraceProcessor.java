package com.instabug.apm.manager.monitor.network;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public interface NetworkTraceProcessor {
}
