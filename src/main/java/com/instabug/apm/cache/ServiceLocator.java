/*
 * Central static registry that hands out the APM module's collaborators. Some are built once and
 * kept until reset, some are held only weakly and rebuilt after collection, and the rest are
 * created fresh on every call. Every getter that caches an instance is synchronized on the class,
 * so a concurrent first call builds an empty slot at most once. Many factories chain into each
 * other, with getApmConfig as the shared root that loggers, trackers, caches and managers read.
 * The trace and record databases reach storage through getDatabaseManager, which needs a Context
 * from setContext or from a built Instabug instance.
 */
package com.instabug.apm.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.instabug.apm.ApmImplementation;
import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.configuration.ApmConfigImpl;
import com.instabug.apm.configuration.ConfigurationHandler;
import com.instabug.apm.configuration.ConfigurationHandlerImpl;
import com.instabug.apm.configuration.ConfigurationManager;
import com.instabug.apm.configuration.ConfigurationManagerImpl;
import com.instabug.apm.evaluation.LaunchEvaluator;
import com.instabug.apm.evaluation.LaunchEvaluatorImpl;
import com.instabug.apm.handler.TraceHandler;
import com.instabug.apm.handler.TraceHandlerImpl;
import com.instabug.apm.logger.internal.ApmLogger;
import com.instabug.apm.manager.core.CoreManager;
import com.instabug.apm.manager.core.CoreManagerImpl;
import com.instabug.apm.executiontrace.ExecutionTraceManager;
import com.instabug.apm.executiontrace.ExecutionTraceRepository;
import com.instabug.apm.manager.monitor.BaseMonitor;
import com.instabug.apm.manager.monitor.Examiner;
import com.instabug.apm.manager.monitor.NetworkTracer;
import com.instabug.apm.manager.monitor.NetworkTracerImpl;
import com.instabug.apm.manager.monitor.network.NetworkTraceHandler;
import com.instabug.apm.manager.monitor.network.NetworkTraceHandlerImpl;
import com.instabug.apm.manager.monitor.network.NetworkTraceProcessor;
import com.instabug.apm.manager.monitor.network.NetworkTraceProcessorImpl;
import com.instabug.apm.manager.monitor.tracker.SessionTracker;
import com.instabug.apm.manager.monitor.tracker.SessionTrackerImpl;
import com.instabug.apm.networktrace.NetworkTraceListenerRegistry;
import com.instabug.apm.networktrace.WeakNetworkTraceListenerRegistry;
import com.instabug.apm.session.SessionCache;
import com.instabug.apm.session.SessionCacheImpl;
import com.instabug.apm.session.ConcurrentSessionListenerRegistry;
import com.instabug.apm.session.SessionListenerRegistry;
import com.instabug.apm.session.SessionManager;
import com.instabug.apm.session.SessionStore;
import com.instabug.apm.memory.networkcache.log.NetworkCache;
import com.instabug.apm.memory.networkcache.log.NetworkCacheImpl;
import com.instabug.apm.memory.networkcache.metrics.MetricsCache;
import com.instabug.apm.memory.networkcache.metrics.MetricsCacheImpl;
import com.instabug.apm.memory.networkcache.request.RequestCache;
import com.instabug.apm.memory.networkcache.request.RequestCacheImpl;
import com.instabug.apm.memory.networkcache.response.ResponseCache;
import com.instabug.apm.memory.networkcache.response.ResponseCacheImpl;
import com.instabug.apm.memory.networkcache.span.SpanCache;
import com.instabug.apm.memory.networkcache.span.SpanCacheImpl;
import com.instabug.apm.memory.tracecache.TraceCache;
import com.instabug.apm.memory.tracecache.TraceCacheImpl;
import com.instabug.apm.storage.handlers.record.RecordCacheManager;
import com.instabug.apm.storage.handlers.record.RecordCacheManagerImpl;
import com.instabug.apm.storage.handlers.record.RecordDatabase;
import com.instabug.apm.storage.handlers.record.RecordDatabaseImpl;
import com.instabug.apm.storage.handlers.record.RecordStore;
import com.instabug.apm.storage.handlers.record.RecordStoreImpl;
import com.instabug.apm.storage.handlers.sessiondata.SessionDbHandler;
import com.instabug.apm.storage.handlers.sessiondata.SessionMetadataStore;
import com.instabug.apm.storage.handlers.sessiondata.SessionMetadataStoreImpl;
import com.instabug.apm.storage.handlers.sessiontrace.SessionTraceCacheHandler;
import com.instabug.apm.storage.handlers.sessiontrace.SessionTraceCacheHandlerImpl;
import com.instabug.apm.storage.handlers.trace.TraceCacheManager;
import com.instabug.apm.storage.handlers.trace.TraceCacheManagerImpl;
import com.instabug.apm.storage.handlers.trace.TraceDatabase;
import com.instabug.apm.storage.handlers.trace.TraceDatabaseImpl;
import com.instabug.apm.storage.handlers.trace.TraceStore;
import com.instabug.apm.storage.handlers.trace.TraceStoreImpl;
import com.instabug.apm.storage.handlers.uitrace.UiTraceStore;
import com.instabug.apm.storage.handlers.uitrace.UiTraceStoreImpl;
import com.instabug.apm.util.attributes.AttributesProvider;
import com.instabug.apm.util.attributes.AttributesProviderImpl;
import com.instabug.apm.util.exception.ExceptionPenalty;
import com.instabug.apm.util.measurement.MeasurementProvider;
import com.instabug.apm.util.measurement.MeasurementProviderImpl;
import com.instabug.apm.util.threading.ThreadPoolPolicy;
import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.eventbus.OnSessionCrashedEventBus;
import com.instabug.library.internal.servicelocator.CoreServiceLocator;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.utils.stability.handler.exception.ExceptionHandler;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.threading.PoolProvider;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServiceLocator {

    /**
     * The context of the caller of the APM module
     */
    private static Context appContext;
    /**
     * Lazily created by getTraceHandler and cleared by reset, so the next call after a reset
     * builds a new handler.
     */
    @Nullable
    private static TraceHandler traceHandler;

    /**
     * The cache to the sessions' traces, It is lazily initialized
     */
    @Nullable
    private static SessionCache sessionCache;

    /**
     * Shared by every SessionCacheImpl built while it exists; cleared by reset.
     */
    @Nullable
    private static SessionTraceCacheHandler sessionTraceCacheHandler;

    /**
     * The database handler of the traces, It is lazily initialized
     */
    @Nullable
    private static TraceDatabase traceRepository;
    /**
     * Held weakly so the locator does not keep the database manager alive; once it is collected,
     * getDatabaseManager initializes it again.
     */
    @Nullable
    private static WeakReference<DatabaseManager> databaseManagerRef;
    /**
     * The repository of the execution traces, It is lazily initialized
     */
    @Nullable
    private static ExecutionTraceRepository executionTraceRepository;
    /**
     * Single-threaded executors mapped by their names
     */
    @Nullable
    private static Map<String, ThreadPoolExecutor> namedExecutors;
    /**
     * The core config of the module
     */
    private static ApmConfigImpl coreConfig;

    /**
     * Built once by getTraceStore and handed to every TraceCacheManager; cleared by reset.
     */
    @Nullable
    private static TraceStore traceStore;

    /**
     * Not cleared by reset, so once created, one SessionManager serves every later caller.
     */
    @Nullable
    private static SessionStore sessionStore;

    /**
     * Weak, so the store is reused only while a caller such as a SessionCacheImpl or a cache
     * manager still holds it.
     */
    @Nullable
    private static WeakReference<SessionMetadataStore> cachedSessionMetadataStore;

    /**
     * Weakly cached: reused while another object still references it, replaced with a new instance
     * otherwise.
     */
    @Nullable
    private static WeakReference<TraceCache> cachedTraceCache;

    /**
     * Weakly cached like the trace cache; a caller that needs shared state must keep its own
     * strong reference.
     */
    @Nullable
    private static WeakReference<NetworkCache> cachedNetworkCache;
    /**
     * The registry instance is kept across reset, so listeners added to it stay registered.
     */
    @Nullable
    private static NetworkTraceListenerRegistry networkTraceListenerRegistry;

    /**
     * Also kept across reset; created as a concurrent registry on first use.
     */
    @Nullable
    private static SessionListenerRegistry sessionListenerRegistry;

    public synchronized static TraceHandler getTraceHandler() {
        if (traceHandler == null) {
            traceHandler = new TraceHandlerImpl();
        }

        return traceHandler;
    }

    public synchronized static SessionTraceCacheHandler getSessionTraceCacheHandler() {
        if (sessionTraceCacheHandler == null) {
            sessionTraceCacheHandler = new SessionTraceCacheHandlerImpl();
        }
        return sessionTraceCacheHandler;
    }

    /**
     * Unlike the cached getters, returns a new instance on every call, so no instance is shared
     * between callers through this getter.
     */
    public static RequestCache getRequestCache() {
        return new RequestCacheImpl();
    }


    /**
     * One SessionCacheImpl per process until reset; that instance captures its collaborators when
     * it is first built.
     */
    public synchronized static SessionCache getSessionCache() {
        if (sessionCache == null) {
            sessionCache = new SessionCacheImpl();
        }
        return sessionCache;
    }

    /**
     * Nullable as declared, so callers must handle a missing token.
     */
    @Nullable
    public static String getAppToken() {
        return SettingsManager.getInstance().getAppToken();
    }

    /**
     * A new processor per call; nothing is cached for it.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static NetworkTraceProcessor getNetworkTraceProcessor() {
        return new NetworkTraceProcessorImpl();
    }

    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public synchronized static NetworkTraceHandler getNetworkTraceHandler() {
        // The handler is bound to whatever tracer getNetworkTracer returns when the handler is
        // first created.
        if (networkTraceHandler == null)
            networkTraceHandler = new NetworkTraceHandlerImpl(getNetworkTracer());
        return networkTraceHandler;

    }

    @Nullable
    public synchronized static Context getContext() {
        // Prefers the context passed to setContext; otherwise falls back to the Instabug
        // application context once the SDK is built, and returns null before either is available.
        if (appContext != null) {
            return appContext;
        }

        if (Instabug.isBuilt()) {
            return Instabug.getApplicationContext();
        }

        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public synchronized static SessionTracker getSessionTracker() {
        // Built with a fresh measurement provider and logger but the shared config; the same
        // tracker is returned until reset.
        if (sessionTracker == null) {
            sessionTracker = new SessionTrackerImpl(getMeasurementProvider(), getApmConfig(), getApmLogger());
        }
        return sessionTracker;
    }

    public synchronized static TraceDatabase getTraceDatabase() {
        // Cached after the first call and not cleared by reset, so it keeps the database manager
        // and logger it was given.
        if (traceRepository == null) {
            traceRepository = new TraceDatabaseImpl(getDatabaseManager(), getApmLogger());
        }

        return traceRepository;
    }

    /**
     * New on each call, wrapping whatever getDatabaseManager returns at that moment.
     */
    public static RecordDatabase getRecordDatabase() {
        return new RecordDatabaseImpl(getDatabaseManager());
    }

    @SuppressLint("RESOURCE_LEAK")
    @Nullable
    public synchronized static DatabaseManager getDatabaseManager() {
        // Rebuilds when the manager was never fetched or has been collected. Without a context
        // nothing is initialized and null is returned, so callers must handle a null manager.
        // Otherwise the core DB helper initializes the DatabaseManager singleton before its
        // instance is captured weakly.
        if (databaseManagerRef == null || databaseManagerRef.get() == null) {
            if (getContext() == null) return null;
            DatabaseManager.init(InstabugCore.getInstabugDbHelper(getContext()));
            databaseManagerRef = new WeakReference<>(DatabaseManager.getInstance());
        }
        return databaseManagerRef.get();
    }

    public static AttributesProvider getAttributesProvider() {
        return new AttributesProviderImpl();
    }

    public static MeasurementProvider getMeasurementProvider() {
        return new MeasurementProviderImpl();
    }

    /**
     * Each handler routes exceptions to an ExceptionPenalty that logs through a new ApmLogger.
     */
    public static ExceptionHandler getExceptionHandler() {
        return new ExceptionHandler()
                .withPenalty(new ExceptionPenalty(getApmLogger()));
    }

    public synchronized static TraceStore getTraceStore() {
        if (traceStore == null) {
            traceStore = new TraceStoreImpl();
        }
        return traceStore;
    }

    public synchronized static ExecutionTraceRepository getExecutionTraceRepository() {
        if (executionTraceRepository == null) {
            executionTraceRepository = new ExecutionTraceManager();
        }
        return executionTraceRepository;
    }

    public synchronized static ResponseCache getResponseCache() {
        return new ResponseCacheImpl();
    }

    public static TraceCacheManager getTraceCacheManager() {
        // Assembled fresh each time, but from the shared trace store, the cached trace database,
        // the shared config and the sync executor, so every manager works on the same store and
        // database.
        return new TraceCacheManagerImpl(
                getTraceStore(),
                getTraceDatabase(),
                getApmConfig(),
                PoolProvider.getSyncExecutor(),
                getSessionMetadataStore()
        );
    }

    /**
     * Background work goes to the shared pool from PoolProvider, unlike the per-name executors
     * created by getSingleThreadExecutor.
     */
    public static Executor getBackgroundExecutor() {
        return PoolProvider.getInstance().getBackgroundExecutor();
    }

    public static RecordStore getRecordStore() {
        return new RecordStoreImpl();
    }

    public static CoreManager getCoreManager() {
        return new CoreManagerImpl();
    }

    public static MetricsCache getMetricsCache() {
        return new MetricsCacheImpl();
    }

    public static RecordCacheManager getRecordCacheManager() {
        // New per call; apart from the config and the session metadata store, each collaborator,
        // including the record database, is built new for every manager.
        return new RecordCacheManagerImpl(getRecordStore(), getRecordDatabase(), getApmConfig(), getSessionMetadataStore());
    }

    public static NetworkManager getNetworkManager() {
        return new NetworkManager();
    }

    public synchronized static NetworkTraceListenerRegistry getNetworkTraceListenerRegistry() {
        if (networkTraceListenerRegistry == null) {
            networkTraceListenerRegistry = new WeakNetworkTraceListenerRegistry();
        }
        return networkTraceListenerRegistry;
    }

    /**
     * Returns the process-wide event bus rather than building one.
     */
    public static OnSessionCrashedEventBus getOnSessionCrashedEventBus() {
        return OnSessionCrashedEventBus.getInstance();
    }

    @NonNull
    public static synchronized SessionStore getSessionStore() {
        // Built once. It uses the DatabaseManager singleton directly instead of
        // getDatabaseManager, so no context check happens here. The SessionDbHandler and the
        // SessionManager share one exception handler and one logger.
        if (sessionStore == null) {
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            ExceptionHandler handler = getExceptionHandler();
            ApmLogger logger = getApmLogger();
            SessionDbHandler sessionDatabase = new SessionDbHandler(
                    databaseManager,
                    handler,
                    logger
            );
            sessionStore = new SessionManager(
                    getApmConfig(),
                    sessionDatabase,
                    handler,
                    logger
            );
        }

        return sessionStore;
    }

    @NonNull
    public static synchronized NetworkCache getNetworkCache() {
        NetworkCache networkCache;
        // Reuses the cache while it is still reachable elsewhere; otherwise creates one and
        // remembers it weakly. The returned strong reference keeps it alive for as long as the
        // caller holds it.
        if (cachedNetworkCache != null && cachedNetworkCache.get() != null) {
            networkCache = cachedNetworkCache.get();
        } else {
            networkCache = new NetworkCacheImpl();
            cachedNetworkCache = new WeakReference<>(networkCache);
        }

        return networkCache;
    }


    @Nullable
    public synchronized static SessionMetadataStore getSessionMetadataStore() {
        // Held only weakly here, so a fresh store is built whenever the previous one has been
        // collected; kept in a local strong reference so it cannot be cleared before it is returned.
        SessionMetadataStore store = cachedSessionMetadataStore != null ? cachedSessionMetadataStore.get() : null;
        if (store == null) {
            store = new SessionMetadataStoreImpl();
            cachedSessionMetadataStore = new WeakReference<>(store);
        }

        return store;
    }

    @NonNull
    public synchronized static SessionListenerRegistry getSessionListenerRegistry() {
        if (sessionListenerRegistry == null) {
            sessionListenerRegistry = new ConcurrentSessionListenerRegistry();
        }

        return sessionListenerRegistry;
    }

    @Nullable
    public synchronized static SharedPreferences getSharedPreferences() {
        Context context = getContext();
        // Reads the APM preferences namespace through the core locator; returns null when no
        // context is available yet.
        if (context != null) return CoreServiceLocator.getInstabugSharedPreferences(
                context,
                "instabug_apm"
        );

        return null;
    }

    @NonNull
    public static synchronized TraceCache getTraceCache() {
        TraceCache traceCache;
        // Same weak reuse as getNetworkCache: a collected cache is replaced by a new, empty
        // instance.
        if (cachedTraceCache != null && cachedTraceCache.get() != null) {
            traceCache = cachedTraceCache.get();
        } else {
            traceCache = new TraceCacheImpl();
            cachedTraceCache = new WeakReference<>(traceCache);
        }

        return traceCache;
    }

    /**
     * Delegates to the shared sync executor from PoolProvider; it is not keyed by name like
     * getSingleThreadExecutor.
     */
    public synchronized static Executor getSyncExecutor() {
        return PoolProvider.getSyncExecutor();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static BaseMonitor getBaseMonitor() {
        // The cast relies on the session tracker implementation also being a BaseMonitor. It
        // returns the same cached tracker instance, so both views share one object.
        return (BaseMonitor) getSessionTracker();

    }

    @Nullable
    private static UiTraceStore uiTraceStore;

    /**
     * Lazily created and cleared by reset.
     */
    public synchronized static UiTraceStore getUiTraceStore() {
        if (uiTraceStore == null) {
            uiTraceStore = new UiTraceStoreImpl();
        }
        return uiTraceStore;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public synchronized static NetworkTracer getNetworkTracer() {
        if (networkTracer == null) {
            networkTracer = new NetworkTracerImpl();
        }
        return networkTracer;
    }

    /**
     * Shared tracer; the network trace handler captures it when the handler is first built.
     */
    @Nullable
    private static NetworkTracer networkTracer;

    /**
     * Built once around the tracer that exists at its first call; reset leaves it in place.
     */
    @Nullable
    private static NetworkTraceHandler networkTraceHandler;

    /**
     * Created by getSessionTracker; getBaseMonitor returns this same object.
     */
    @Nullable
    private static SessionTracker sessionTracker;

    @Nullable
    private static WeakReference<SpanCache> cachedSpanCache;

    /**
     * Weakly cached like the other memory caches; it is rebuilt only after the previous instance
     * has been collected.
     */
    @NonNull
    public synchronized static SpanCache getSpanCache() {
        SpanCache spanCache;
        if (cachedSpanCache != null && cachedSpanCache.get() != null) {
            spanCache = cachedSpanCache.get();
        } else {
            spanCache = new SpanCacheImpl();
            cachedSpanCache = new WeakReference<>(spanCache);
        }

        return spanCache;
    }

    /**
     * Drops the lazily built singletons listed here, so the next getter call builds new ones. The
     * config, configuration manager, session store, trace database, network trace handler,
     * listener registries and weakly held caches are left untouched.
     */
    public synchronized static void reset() {
        namedExecutors = null;
        traceHandler = null;
        executionTraceRepository = null;
        traceStore = null;
        sessionCache = null;
        sessionTraceCacheHandler = null;
        networkTracer = null;
        uiTraceStore = null;
        sessionTracker = null;
    }

    /**
     * Wraps the shared config; not cleared by reset.
     */
    @Nullable
    private static ConfigurationManager configurationManager;

    /**
     * Returns the apm configuration manager
     */
    public synchronized static ConfigurationManager getConfigurationManager() {
        if (configurationManager == null) {
            configurationManager = new ConfigurationManagerImpl(getApmConfig());
        }

        return configurationManager;
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static LaunchEvaluator createLaunchEvaluator(
            Examiner examiner,
            float coldAppLaunchCpuCap
    ) {
        // Not cached: every call yields an evaluator for the given examiner and CPU cap.
        return new LaunchEvaluatorImpl(examiner, coldAppLaunchCpuCap);
    }

    /**
     * Returns a single-threaded {@link Executor} with an unbounded queue to run tasks
     * The provided name (token) should be a unique token for each location to use the returned {@link Executor}
     * The {@link Executor} is lazily initialized on the first call for the name and reused afterwards
     *
     * @param name the executor's unique token
     * @return {@link Executor}, a single-threaded {@link Executor} with an unbounded queue.
     */
    public synchronized static Executor getSingleThreadExecutor(String name) {
        // The map is created on first use and again after reset has dropped it.
        if (namedExecutors == null) {
            namedExecutors = new ConcurrentHashMap<>();
        }

        ThreadPoolExecutor es = namedExecutors.get(name);
        // One core and one maximum thread with an unbounded LinkedBlockingQueue, so tasks
        // submitted under the same name run one at a time in submission order. Example: two calls
        // with "a" return the same executor, while "b" gets a second, independent one.
        if (es == null) {
            es = new ThreadPoolExecutor(
                    1,
                    1,
                    30L,
                    TimeUnit.MINUTES,
                    new LinkedBlockingQueue<>(),
                    new ThreadPoolPolicy()
            );
            namedExecutors.put(name, es);
        }

        return es;
    }

    /**
     * Passes the {@code context} from the owner of the module to the providers.
     */
    public static void setContext(Context context) {
        // A value set here takes priority over the Instabug fallback in getContext.
        appContext = context;
    }

    /**
     * @return {@link ApmConfig} the APM coreConfig
     */
    public synchronized static ApmConfig getApmConfig() {
        // Root dependency: loggers, trackers, cache managers and the configuration manager all
        // read this one instance, and reset keeps it.
        if (coreConfig == null) {
            coreConfig = new ApmConfigImpl();
        }
        return coreConfig;
    }

    public static ApmImplementation getApmImplementation() {
        // A new implementation per call, given a new logger over the shared config.
        return new ApmImplementation(getApmLogger());
    }

    /**
     * @return Logger
     */
    public static ApmLogger getApmLogger() {
        // A new logger per call, each reading the shared config.
        return new ApmLogger(
                getApmConfig()
        );
    }

    public static ConfigurationHandler getConfigurationHandler() {
        return new ConfigurationHandlerImpl();
    }
}
