package com.instabug.apm.memory.networkcache.log;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public interface NetworkCache {
}
