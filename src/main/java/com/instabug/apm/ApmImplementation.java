package com.instabug.apm;

import com.instabug.apm.logger.internal.ApmLogger;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class ApmImplementation {

    public ApmImplementation(ApmLogger apmLogger) {
    }
}
