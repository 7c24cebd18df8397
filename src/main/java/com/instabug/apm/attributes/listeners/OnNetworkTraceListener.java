package com.instabug.apm.attributes.listeners;

/**
 * A listener for network traces; the registries hold and remove it by identity.
 */
public interface OnNetworkTraceListener {
}
