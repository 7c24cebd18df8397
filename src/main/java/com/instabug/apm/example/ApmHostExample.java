/*
 * Drives the APM plug-in from start to finish in one blocking call. It puts the context and
 * database into place before any store is requested, starts a session, records traces through
 * ExecutionTraceRepository, ends the session and reads the stored sessions back. Between phases it
 * blocks on the executors the plug-in uses. It does this by queueing a marker task and waiting for
 * it, so work queued earlier has a chance to finish before the next phase.
 */
package com.instabug.apm.example;

import android.content.Context;
import android.os.Build;

import com.instabug.apm.cache.ServiceLocator;
import com.instabug.apm.cache.model.ApmSession;
import com.instabug.apm.executiontrace.ExecutionTraceRepository;
import com.instabug.apm.session.SessionStore;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.model.common.Session;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Does the host SDK's part for the APM plug-in once: hands it the context and database, enables it,
 * runs one session with two custom traces and returns the sessions stored.
 */
public final class ApmHostExample {

    public static List<ApmSession> run(Context context) throws InterruptedException {
        ServiceLocator.setContext(context);
        DatabaseManager.init(InstabugCore.getInstabugDbHelper(context));
        ServiceLocator.getApmConfig().setEnabled(true);

        SessionStore sessions = ServiceLocator.getSessionStore();
        // A fresh random UUID serves as both the session id and its uuid.
        sessions.startSession(new HostSession(UUID.randomUUID().toString()));
        await(ServiceLocator.getSyncExecutor());

        ExecutionTraceRepository traces = ServiceLocator.getExecutionTraceRepository();
        traces.insertCustomTrace(1, "load wallpapers", -1);
        traces.updateTrace(1, 120);
        traces.insertCustomTrace(2, "render video", -1);
        traces.endOpenTraces();
        await(ServiceLocator.getSingleThreadExecutor("execution_traces_stop_thread_executor"));

        sessions.endSession(0);
        await(ServiceLocator.getSyncExecutor());
        return sessions.getSessions();
    }

    /**
     * Queues a task that only counts down a latch, then waits for it. On an executor that runs
     * tasks in order, this returns after the work queued before it. If the task has not run within
     * 10 seconds, it returns anyway without signalling the timeout.
     */
    private static void await(Executor executor) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
    }

    private static final class HostSession implements Session {
        private final String id;
        /**
         * Wall-clock start converted to microseconds, e.g. 1,500 ms becomes 1,500,000 µs;
         * startNanoTime is a separate monotonic reading taken as the object is built.
         */
        private final long startTimestampMicros = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
        private final long startNanoTime = System.nanoTime();

        HostSession(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getOs() {
            return "Android " + Build.VERSION.RELEASE;
        }

        @Override
        public String getAppVersion() {
            return "1.0";
        }

        @Override
        public String getUuid() {
            return id;
        }

        @Override
        public long getStartTimestampMicros() {
            return startTimestampMicros;
        }

        @Override
        public long getStartNanoTime() {
            return startNanoTime;
        }
    }
}
