package com.instabug.apm.configuration;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public interface ConfigurationManager {
}
