/*
 * Declares adding session listeners and reading them back; the listing is never null.
 */
package com.instabug.apm.session;

import androidx.annotation.NonNull;

import java.util.Collection;

public interface SessionListenerRegistry {

    @NonNull
    Collection<SessionListener> getListeners();

    void addListener(@NonNull SessionListener listener);

}
