/*
 * An immutable value holder: every field is set once in the constructor and read through getters.
 * The getters marked @Override implement Session, so it can be passed wherever a core session is
 * expected. Platform, duration, end reason and share status are read only through the ApmSession
 * type.
 */
package com.instabug.apm.cache.model;

import com.instabug.library.model.common.Session;

/**
 * An APM session as stored. Duration (µs) and end reason are -1 while the session runs; share
 * status is -1 until set.
 */
public class ApmSession implements Session {
    private final String id;
    private final String platform;
    private final String os;
    private final String appVersion;
    private final String uuid;
    private final long durationMicros;
    private final long startTimestampMicros;
    private final long startNanoTime;
    private final int endReason;
    private final int shareStatus;

    /**
     * Several neighbouring parameters share a type, such as durationMicros, startTimestampMicros
     * and startNanoTime, or endReason and shareStatus. Swapped arguments therefore compile without
     * error and store wrong values, so keep the order exactly as declared.
     */
    public ApmSession(String id, String platform, String os, String appVersion, String uuid,
                      long durationMicros, long startTimestampMicros, long startNanoTime,
                      int endReason, int shareStatus) {
        this.id = id;
        this.platform = platform;
        this.os = os;
        this.appVersion = appVersion;
        this.uuid = uuid;
        this.durationMicros = durationMicros;
        this.startTimestampMicros = startTimestampMicros;
        this.startNanoTime = startNanoTime;
        this.endReason = endReason;
        this.shareStatus = shareStatus;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Not part of Session: callers must hold an ApmSession to read it.
     */
    public String getPlatform() {
        return platform;
    }

    @Override
    public String getOs() {
        return os;
    }

    @Override
    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * While the session runs it is -1, so a sum over sessions must skip running ones, or each adds
     * -1.
     */
    public long getDurationMicros() {
        return durationMicros;
    }

    @Override
    public long getStartTimestampMicros() {
        return startTimestampMicros;
    }

    @Override
    public long getStartNanoTime() {
        return startNanoTime;
    }

    public int getEndReason() {
        return endReason;
    }

    public int getShareStatus() {
        return shareStatus;
    }
}
