package com.instabug.apm.manager.monitor.network;

import com.instabug.apm.manager.monitor.NetworkTracer;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class NetworkTraceHandlerImpl implements NetworkTraceHandler {
    public NetworkTraceHandlerImpl(NetworkTracer networkTracer) {
    }
}
