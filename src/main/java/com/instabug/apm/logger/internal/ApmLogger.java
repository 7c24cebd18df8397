/*
 * Sends debug, warning and error messages to android.util.Log under one tag; error also passes the
 * throwable, so its stack trace is printed.
 */
package com.instabug.apm.logger.internal;

import android.util.Log;

import com.instabug.apm.configuration.ApmConfig;

/**
 * Writes the APM module's messages to logcat.
 */
public class ApmLogger {
    private static final String TAG = "IBG-APM";

    public ApmLogger(ApmConfig apmConfig) {
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void warn(String message) {
        Log.w(TAG, message);
    }

    public void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
