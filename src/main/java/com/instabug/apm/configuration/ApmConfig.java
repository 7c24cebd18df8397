package com.instabug.apm.configuration;

/**
 * The APM settings, set by the host. Durations are in milliseconds.
 */
public interface ApmConfig {
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * Execution traces kept per session.
     */
    int getMaxTracesPerSession();

    void setMaxTracesPerSession(int maxTracesPerSession);

    /**
     * Age after which execution traces are deleted.
     */
    long getTraceRetentionDuration();

    void setTraceRetentionDuration(long traceRetentionDuration);

    /**
     * Session traces kept per session; the ones over it are counted as uncounted traces.
     */
    int getSessionTraceThreshold();

    void setSessionTraceThreshold(int sessionTraceThreshold);

    /**
     * Age after which session traces are deleted.
     */
    long getTraceThreshold();

    void setTraceThreshold(long traceThreshold);
}
