/*
 * Callback for a session start that receives the new session and the previous one, which may be
 * null.
 */
package com.instabug.apm.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.library.model.common.Session;

public interface SessionListener {
    void onNewSessionStarted(@NonNull Session session, @Nullable Session previousSession);
}
