/*
 * Keeps network trace listeners through weak references, so registering a listener does not keep
 * it reachable. The backing list is created on the first add, and until then getListeners returns
 * null rather than an empty list. Listeners whose references were cleared are left out of each
 * listing but are never removed from the list.
 */
package com.instabug.apm.networktrace;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.attributes.listeners.OnNetworkTraceListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class WeakNetworkTraceListenerRegistry implements NetworkTraceListenerRegistry {

    @Nullable
    private List<WeakReference<OnNetworkTraceListener>> listeners;

    @Nullable
    @Override
    public List<OnNetworkTraceListener> getListeners() {
        // Builds a fresh list of the listeners that are still reachable, so callers can iterate it
        // while the registry changes.
        if(listeners != null){
            List<OnNetworkTraceListener> onNetworkTraceListeners = new ArrayList<>();
            for(WeakReference<OnNetworkTraceListener> onNetworkTraceListener : listeners){
                if(onNetworkTraceListener.get() != null){
                    onNetworkTraceListeners.add(onNetworkTraceListener.get());
                }
            }
            return onNetworkTraceListeners;
        }
        return null;
    }

    @Override
    public void addListener(@NonNull OnNetworkTraceListener listener) {
        if(listeners == null){
            listeners = new ArrayList<>();
        }
        WeakReference<OnNetworkTraceListener> weakReferenceListener = new WeakReference<>(listener);
        // Adding the same listener twice stores two references, and removeListener drops only one
        // of them per call.
        listeners.add(weakReferenceListener);
    }


    @Override
    public void removeListener(@NonNull OnNetworkTraceListener listener) {
        if(listeners == null) return;
        ListIterator<WeakReference<OnNetworkTraceListener>> iterator = listeners.listIterator();
        while (iterator.hasNext()) {
            WeakReference<OnNetworkTraceListener> currentListener = iterator.next();
            // Matching is by identity, not by equals, and the loop stops at the first match.
            if (currentListener.get() == listener) {
                iterator.remove();
                break;
            }
        }
    }
}
