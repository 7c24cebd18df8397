package com.instabug.apm.model;

/**
 * A network log handed to NetworkLogStorage.
 */
public class APMNetworkLog {
}
