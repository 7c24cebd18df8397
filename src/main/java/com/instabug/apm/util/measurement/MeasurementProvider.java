package com.instabug.apm.util.measurement;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public interface MeasurementProvider {
}
