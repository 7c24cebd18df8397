package com.instabug.apm.evaluation;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public interface LaunchEvaluator {
}
