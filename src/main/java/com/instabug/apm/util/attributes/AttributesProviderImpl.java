package com.instabug.apm.util.attributes;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public class AttributesProviderImpl implements AttributesProvider {}
