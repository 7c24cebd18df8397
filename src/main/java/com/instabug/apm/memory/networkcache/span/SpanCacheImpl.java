package com.instabug.apm.memory.networkcache.span;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class SpanCacheImpl implements SpanCache {}
