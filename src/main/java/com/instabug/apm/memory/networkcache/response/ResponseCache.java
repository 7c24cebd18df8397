package com.instabug.apm.memory.networkcache.response;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public interface ResponseCache {
}
