package com.instabug.apm.util.exception;

import com.instabug.apm.logger.internal.ApmLogger;
import com.instabug.library.internal.utils.stability.handler.penalty.PenaltyHandler;

/**
 * Logs an exception caught by an ExceptionHandler through the APM logger.
 */
public class ExceptionPenalty implements PenaltyHandler {
    private final ApmLogger logger;

    public ExceptionPenalty(ApmLogger logger) {
        this.logger = logger;
    }

    @Override
    public void handle(Throwable throwable) {
        logger.error("APM operation failed", throwable);
    }
}
