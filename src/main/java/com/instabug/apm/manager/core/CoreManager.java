package com.instabug.apm.manager.core;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public interface CoreManager {
}
