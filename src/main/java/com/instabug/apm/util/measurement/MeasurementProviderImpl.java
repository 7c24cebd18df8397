package com.instabug.apm.util.measurement;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class MeasurementProviderImpl implements MeasurementProvider {}
