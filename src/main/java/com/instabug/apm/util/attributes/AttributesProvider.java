package com.instabug.apm.util.attributes;

/**
 * Built by ServiceLocator; nothing in this module calls its members yet.
 */
public interface AttributesProvider {
}
