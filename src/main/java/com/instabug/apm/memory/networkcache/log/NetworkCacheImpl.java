package com.instabug.apm.memory.networkcache.log;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class NetworkCacheImpl implements NetworkCache {}
