/*
 * Declares registering, removing and listing network trace listeners; the listing may be null, and
 * the implementation decides how listeners are held.
 */
package com.instabug.apm.networktrace;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.attributes.listeners.OnNetworkTraceListener;

import java.util.List;

public interface NetworkTraceListenerRegistry {

    @Nullable
    List<OnNetworkTraceListener> getListeners();

    void addListener(@NonNull OnNetworkTraceListener listener);

    void removeListener(@NonNull OnNetworkTraceListener listener);

}
