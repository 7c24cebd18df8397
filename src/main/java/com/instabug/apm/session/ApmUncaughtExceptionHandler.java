/*
 * Handles uncaught exceptions by logging the crash and, when APM is enabled, ending the running
 * session. It then passes the exception on to the handler that was the default when this object
 * was built. The exception is passed on whether or not APM is enabled.
 */
package com.instabug.apm.session;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.cache.ServiceLocator;
import com.instabug.library.util.InstabugSDKLogger;

public class ApmUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private ApmConfig apmConfig;
    private SessionStore sessionHandler;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @SuppressLint("ERADICATE_PARAMETER_NOT_NULLABLE")
    public ApmUncaughtExceptionHandler() {
        apmConfig = ServiceLocator.getApmConfig();
        sessionHandler = ServiceLocator.getSessionStore();

        // The default handler is read once in the constructor, so a default installed later is not
        // seen here.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        InstabugSDKLogger.e("APMUmExHa","APMUncaughtExceptionHandler Caught an Unhandled Exception: " + throwable.getClass().getCanonicalName(), throwable);
        if (apmConfig.isEnabled()) {
            InstabugSDKLogger.d("APMUmExHa", "ending APM session");
            // The session is ended with reason 1 before the exception is passed on.
            sessionHandler.endSession(1);
        }
        defaultHandler.uncaughtException(thread, throwable);
    }
}
