/*
 * Declares storage for custom execution traces: inserting and updating traces by id, adding
 * key-value attributes, reading a session's traces, closing open ones, and stopping or clearing
 * storage.
 */
package com.instabug.apm.executiontrace;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.ExecutionTrace;

import java.util.List;

public interface ExecutionTraceRepository {


    void stop();

    void endOpenTraces();

    @Nullable
    List<ExecutionTrace> getTraces(String sessionId);


    void clear();

    long insertCustomTrace(long id, String name, long duration);

    int updateTrace(long id, long duration);

    void addAttribute(long id, @NonNull String key, @NonNull String value, @Nullable String sessionId);
}
