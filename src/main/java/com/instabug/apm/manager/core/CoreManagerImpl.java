package com.instabug.apm.manager.core;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class CoreManagerImpl implements CoreManager {}
