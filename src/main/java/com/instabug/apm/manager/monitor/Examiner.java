package com.instabug.apm.manager.monitor;

/**
 * Handed to ServiceLocator.createLaunchEvaluator; nothing in this module calls its members yet.
 */
public interface Examiner {
}
