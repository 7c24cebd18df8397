package com.instabug.apm.memory.networkcache.metrics;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class MetricsCacheImpl implements MetricsCache {}
