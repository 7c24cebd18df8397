package com.instabug.apm.memory.tracecache;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class TraceCacheImpl implements TraceCache {}
