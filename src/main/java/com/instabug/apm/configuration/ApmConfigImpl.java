/*
 * Stores five APM settings as plain fields with no validation, so any value a caller sets,
 * including zero or a negative, comes back unchanged from the matching getter. Each getter and
 * setter pair reads or writes exactly one field.
 */
package com.instabug.apm.configuration;

import java.util.concurrent.TimeUnit;

/**
 * Holds the settings in memory; APM is off until the host enables it.
 */
public class ApmConfigImpl implements ApmConfig {
    /**
     * Every field is volatile, so a value set on one thread is seen by reads on any other; enabled
     * starts as false.
     */
    private volatile boolean enabled;
    private volatile int maxTracesPerSession = 200;
    /**
     * Seven days in milliseconds: 7 × 24 × 3,600,000 = 604,800,000.
     */
    private volatile long traceRetentionDuration = TimeUnit.DAYS.toMillis(7);
    private volatile int sessionTraceThreshold = 200;
    /**
     * Same 604,800,000 ms default as the retention duration.
     */
    private volatile long traceThreshold = TimeUnit.DAYS.toMillis(7);

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getMaxTracesPerSession() {
        return maxTracesPerSession;
    }

    @Override
    public void setMaxTracesPerSession(int maxTracesPerSession) {
        this.maxTracesPerSession = maxTracesPerSession;
    }

    @Override
    public long getTraceRetentionDuration() {
        return traceRetentionDuration;
    }

    @Override
    public void setTraceRetentionDuration(long traceRetentionDuration) {
        this.traceRetentionDuration = traceRetentionDuration;
    }

    @Override
    public int getSessionTraceThreshold() {
        return sessionTraceThreshold;
    }

    @Override
    public void setSessionTraceThreshold(int sessionTraceThreshold) {
        this.sessionTraceThreshold = sessionTraceThreshold;
    }

    @Override
    public long getTraceThreshold() {
        return traceThreshold;
    }

    @Override
    public void setTraceThreshold(long traceThreshold) {
        this.traceThreshold = traceThreshold;
    }
}
