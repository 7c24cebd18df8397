package com.instabug.apm.manager.monitor;

/**
 * Supertype of the session tracker ServiceLocator builds; nothing in this module calls its members yet.
 */
public abstract class BaseMonitor {
}
