package com.instabug.apm.configuration;

import com.instabug.apm.configuration.ApmConfig;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class ConfigurationManagerImpl implements ConfigurationManager {
    public ConfigurationManagerImpl(ApmConfig apmConfig) {
    }
}
