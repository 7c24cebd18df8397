/*
 * Declares storage for network log records: reading logs by session and headers by log id,
 * checking existence by URL, method and session, inserting, saving and updating logs, and
 * flushing, clearing or deleting old entries.
 */
package com.instabug.apm.networklog;

import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.NetworkLogEntry;
import com.instabug.apm.model.APMNetworkLog;

import java.util.List;
import java.util.Map;

public interface NetworkLogStorage {
    @Nullable
    List<NetworkLogEntry> getNetworkLogs(String sessionId);

    Map<String, String> getHeaders(long networkLogId);

    void flush();

    boolean exists(String url, String requestMethod, String sessionId);

    void saveNetworkLog(APMNetworkLog log);

    long insertNetworkLog(APMNetworkLog log);

    void updateNetworkLog(long networkLogId,String url,boolean inMemory,String requestMethod,String sessionId);

    void clear();

    void deleteOldLogs();
}
