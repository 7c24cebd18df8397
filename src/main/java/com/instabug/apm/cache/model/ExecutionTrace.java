/*
 * An immutable record of one trace, set once in the constructor. Its length is endTime minus
 * startTime, for example 1500 - 1200 = 300 ms, which only holds once endTime is no longer -1.
 */
package com.instabug.apm.cache.model;

import java.util.Map;

/**
 * A custom execution trace. Times are wall-clock milliseconds; the end time is -1 while the trace
 * is open.
 */
public class ExecutionTrace {
    private final long id;
    private final String name;
    private final long startTime;
    private final long endTime;
    private final Map<String, String> attributes;

    public ExecutionTrace(long id, String name, long startTime, long endTime, Map<String, String> attributes) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.attributes = attributes;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Map<String, String> getAttributes() {
        // The map is stored and returned as given, with no copy made here, so a caller's later
        // changes to it show through.
        return attributes;
    }
}
