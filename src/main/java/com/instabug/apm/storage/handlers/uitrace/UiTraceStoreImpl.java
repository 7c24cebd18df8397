package com.instabug.apm.storage.handlers.uitrace;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class UiTraceStoreImpl implements UiTraceStore {}
