package com.instabug.apm.cache.model;

/**
 * A stored network log, as NetworkLogStorage reads it back.
 */
public class NetworkLogEntry {
}
