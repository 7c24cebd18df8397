package com.instabug.apm.handler;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public interface TraceHandler {
}
