package com.instabug.apm.storage.model;

/**
 * A trace recorded in a session; start time in wall-clock milliseconds, duration in milliseconds.
 */
public class SessionTrace {
    private final String name;
    private final long startTime;
    private final long duration;

    public SessionTrace(String name, long startTime, long duration) {
        this.name = name;
        this.startTime = startTime;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }
}
