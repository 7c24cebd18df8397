package com.instabug.apm.memory.networkcache.request;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class RequestCacheImpl implements RequestCache {}
