/*
 * Stores session listeners in a set backed by a concurrent map, so listeners can be added while
 * others iterate without a ConcurrentModificationException; equal listeners are kept only once.
 */
package com.instabug.apm.session;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentSessionListenerRegistry implements SessionListenerRegistry {

    @NonNull
    private final Set<SessionListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<SessionListener, Boolean>());

    @Override
    @NonNull
    public Collection<SessionListener> getListeners() {
        // Returns a read-only live view, not a copy, so later adds show up in it.
        return Collections.unmodifiableCollection(listeners);
    }

    @Override
    public void addListener(@NonNull SessionListener listener) {
        listeners.add(listener);
    }

}
