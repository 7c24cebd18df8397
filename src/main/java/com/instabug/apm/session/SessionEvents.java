/*
 * Connects session listeners to the session manager through the service locator's registry.
 * Listeners register here. Each new session is announced to every registered listener together
 * with the previous session, which may be null.
 */
package com.instabug.apm.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.ServiceLocator;
import com.instabug.library.model.common.Session;

import java.util.Collection;

public final class SessionEvents {
    public static void registerListener(@NonNull SessionListener listener){
        ServiceLocator.getSessionListenerRegistry().addListener(listener);
    }

    static void notifyNewSession(@NonNull Session session, @Nullable Session previousSession){
        Collection<SessionListener> listeners = ServiceLocator.getSessionListenerRegistry().getListeners();
        for(SessionListener listener : listeners){
            listener.onNewSessionStarted(session,previousSession);
        }
    }
}
