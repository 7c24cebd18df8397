// Stand-in for the Instabug host SDK's core session: the fields the APM module copies into its own
// session when one starts.
package com.instabug.library.model.common;

public interface Session {
    String getId();

    String getOs();

    String getAppVersion();

    String getUuid();

    long getStartTimestampMicros();

    /**
     * System.nanoTime() when the session started.
     */
    long getStartNanoTime();
}
