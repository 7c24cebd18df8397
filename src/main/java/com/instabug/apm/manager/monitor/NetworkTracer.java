package com.instabug.apm.manager.monitor;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public interface NetworkTracer {
}
