package com.instabug.apm.util.threading;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Rejection policy of the named executors: a task offered after shutdown is refused with a
 * RejectedExecutionException.
 */
public class ThreadPoolPolicy extends ThreadPoolExecutor.AbortPolicy {
}
