package com.instabug.apm.evaluation;

import com.instabug.apm.manager.monitor.Examiner;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class LaunchEvaluatorImpl implements LaunchEvaluator {
    public LaunchEvaluatorImpl(Examiner examiner, float coldAppLaunchCpuCap) {
    }
}
