/*
 * Robolectric tests of APM parts reached through ServiceLocator: sessions starting and ending with
 * listeners, custom execution traces with and without a session, the session trace cache with its
 * thresholds, the network trace listener registry, the crash handler and an example host run.
 * hostStarts gives the locator a context and database, resets it, enables APM and fetches the
 * session store, in that order. Work done on executors is waited for by queueing a latch behind
 * it, and some checks read the apm_session_metadata table directly.
 */
package com.instabug.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;

import com.instabug.apm.attributes.listeners.OnNetworkTraceListener;
import com.instabug.apm.cache.ServiceLocator;
import com.instabug.apm.cache.model.ApmSession;
import com.instabug.apm.cache.model.ExecutionTrace;
import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.example.ApmHostExample;
import com.instabug.apm.executiontrace.ExecutionTraceManager;
import com.instabug.apm.executiontrace.ExecutionTraceRepository;
import com.instabug.apm.session.SessionCache;
import com.instabug.apm.networktrace.NetworkTraceListenerRegistry;
import com.instabug.apm.session.ApmUncaughtExceptionHandler;
import com.instabug.apm.session.SessionEvents;
import com.instabug.apm.session.SessionStore;
import com.instabug.apm.storage.model.SessionTrace;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApmJobsTest {
    /**
     * Fetched when the test object is created, before hostStarts runs ServiceLocator.reset.
     */
    private final ApmConfig config = ServiceLocator.getApmConfig();
    private SessionStore sessions;

    @Before
    public void hostStarts() {
        // The host's part: context, database, APM enabled.
        Context context = RuntimeEnvironment.getApplication();
        ServiceLocator.setContext(context);
        DatabaseManager.init(InstabugCore.getInstabugDbHelper(context));
        ServiceLocator.reset();
        config.setEnabled(true);
        // Fetched after the reset, so the test uses whatever store the locator hands out then.
        sessions = ServiceLocator.getSessionStore();
    }

    private static void await(Executor executor) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown runs only after tasks queued earlier on a serial executor, so returning
        // means those are done; fails after 10 s.
        executor.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private void start(String id) throws InterruptedException {
        sessions.startSession(new ApmSession(id, "android", "15", "1.0", "u", -1, 1, System.nanoTime(), -1, -1));
        // Session starts finish on the sync executor, so this waits for it.
        await(ServiceLocator.getSyncExecutor());
    }

    private void end(int reason) throws InterruptedException {
        sessions.endSession(reason);
        await(ServiceLocator.getSyncExecutor());
    }

    private static long metadata(String column, String sessionId) {
        // Reads the value of the first row of the given column for that session.
        return DatabaseUtils.longForQuery(DatabaseManager.getInstance().openDatabase(),
                "SELECT " + column + " FROM apm_session_metadata WHERE session_id = ?", new String[]{sessionId});
    }

    @Test
    public void sessionsStartWhenEnabledAndNoneRunsEndWithReasonAndTellListeners() throws Exception {
        List<String> heard = new ArrayList<>();
        // Records each start as "id<previous id", with "null" when there was none.
        SessionEvents.registerListener((s, previous) -> heard.add(s.getId() + "<" + (previous == null ? null : previous.getId())));
        config.setEnabled(false);
        // With APM disabled the start is ignored.
        start("off");
        assertNull(sessions.getSession());
        config.setEnabled(true);

        // Started without waiting, so the next start arrives while this one is still queued or
        // running.
        sessions.startSession(new ApmSession("s1", "android", "15", "1.0", "u", -1, 1, System.nanoTime(), -1, -1));
        start("pending"); // the first start is still pending or running: skipped
        assertEquals("s1", sessions.getSession().getId());
        // Ends s1 with reason 2.
        end(2);
        assertNull(sessions.getSession());
        start("s2");
        end(1);

        List<ApmSession> stored = sessions.getSessions();
        assertEquals(2, stored.size());
        // Stored in start order: s1 first.
        assertEquals("s1", stored.get(0).getId());
        assertEquals(2, stored.get(0).getEndReason());
        assertTrue(stored.get(0).getDurationMicros() >= 0);
        assertEquals(1, sessions.getSessionById("s2").getEndReason());
        assertTrue(heard.contains("s1<null") && heard.contains("s2<s1"));
        sessions.deleteSessions(1);
        // After deleteSessions(1) the first stored session is s2, so s1 is the one removed.
        assertEquals("s2", sessions.getSessions().get(0).getId());
    }

    @Test
    public void customTracesGoToTheSessionOrSessionlessStoreAndOpenOnesEnd() throws Exception {
        ExecutionTraceRepository traces = ServiceLocator.getExecutionTraceRepository();
        // With no session running the trace gets the id it was given.
        assertEquals(7, traces.insertCustomTrace(7, "no session", -1));
        assertEquals(1, traces.updateTrace(7, 30));
        // A second trace with an id already stored is refused with -1.
        assertEquals(-1, traces.insertCustomTrace(7, "taken id", -1));

        start("t");
        // With session "t" running the trace is stored for it.
        assertEquals(1, traces.insertCustomTrace(1, "done", -1));
        // Sets the trace's duration to 40, as the end-minus-start check below shows.
        assertEquals(1, traces.updateTrace(1, 40));
        traces.addAttribute(1, "screen", "main", "t");
        traces.insertCustomTrace(2, "open", -1);
        // Trace 2 was left open; ending it runs on a named single-thread executor, waited for
        // next.
        traces.endOpenTraces();
        await(ServiceLocator.getSingleThreadExecutor("execution_traces_stop_thread_executor"));
        end(0);

        List<ExecutionTrace> stored = traces.getTraces("t");
        assertEquals(2, stored.size());
        assertEquals(40, stored.get(0).getEndTime() - stored.get(0).getStartTime());
        assertEquals("main", stored.get(0).getAttributes().get("screen"));
        assertTrue(stored.get(1).getEndTime() >= stored.get(1).getStartTime());
        // Both traces of "t" are counted in its metadata.
        assertEquals(2, metadata("trace_count", "t"));

        Thread.sleep(5);
        ((ExecutionTraceManager) traces).deleteTraces(1);
        // After deleteTraces(1), no trace of "t" is left.
        assertTrue(traces.getTraces("t").isEmpty());
    }

    @Test
    public void sessionCacheCountsTracesOverThresholdAsUncountedAndPrunesOldOnes() {
        // At most two traces kept per session.
        config.setSessionTraceThreshold(2);
        // Traces older than 60 s are not kept, as the 120 s old one below shows.
        config.setTraceThreshold(60_000);
        SessionCache cache = ServiceLocator.getSessionCache();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            assertTrue(cache.insert("c", new SessionTrace("screen " + i, now, 10)) != -1);
        }
        assertEquals(2, cache.getTraces("c").size());
        assertEquals(3, metadata("trace_count", "c"));
        // Three inserted, two kept: 3 - 2 = 1 uncounted.
        assertEquals(1, metadata("uncounted_traces", "c"));

        cache.insert("old", new SessionTrace("launch", now - 120_000, 10));
        assertTrue(cache.getTraces("old").isEmpty());
        cache.clear();
        assertTrue(cache.getTraces("c").isEmpty());
        // Clearing resets the count for "c" to 0.
        assertEquals(0, metadata("trace_count", "c"));
    }

    @Test
    public void listenerRegistryAndCrashHandlerEndingTheSessionBeforeHandingOn() throws Exception {
        NetworkTraceListenerRegistry registry = ServiceLocator.getNetworkTraceListenerRegistry();
        OnNetworkTraceListener listener = new OnNetworkTraceListener() {
        };
        registry.addListener(listener);
        assertTrue(registry.getListeners().contains(listener));
        registry.removeListener(listener);
        assertFalse(registry.getListeners().contains(listener));

        // A session that the crash handler must end.
        start("crash");
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Stands in as the next handler, recording what it receives.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            RuntimeException crash = new RuntimeException("crash");
            new ApmUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The crash reaches the next handler as the same object.
            assertSame(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The session is ended before uncaughtException returns.
        assertNull(sessions.getSession());
        await(ServiceLocator.getSyncExecutor());
        // The stored end reason is written on the sync executor, so this waits for it first.
        assertEquals(1, sessions.getSessionById("crash").getEndReason());
    }

    @Test
    public void exampleHostRunsOneSessionWithTraces() throws Exception {
        List<ApmSession> stored = ApmHostExample.run(RuntimeEnvironment.getApplication());
        assertEquals(1, stored.size());
        assertEquals(0, stored.get(0).getEndReason());
        // The example host's single session ends with reason 0 and holds two traces.
        assertEquals(2, ServiceLocator.getExecutionTraceRepository().getTraces(stored.get(0).getId()).size());
    }
}
