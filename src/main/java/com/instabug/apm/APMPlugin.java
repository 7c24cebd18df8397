package com.instabug.apm;

/**
 * The APM plug-in. Session starts run while holding {@link #lock}.
 */
public class APMPlugin {
    public static final Object lock = new Object();
}
