package com.instabug.apm.manager.monitor.tracker;

import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.logger.internal.ApmLogger;
import com.instabug.apm.manager.monitor.BaseMonitor;
import com.instabug.apm.util.measurement.MeasurementProvider;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class SessionTrackerImpl extends BaseMonitor implements SessionTracker {
    public SessionTrackerImpl(MeasurementProvider measurementProvider, ApmConfig apmConfig, ApmLogger apmLogger) {
    }
}
