// Stand-in for the Instabug host SDK's session-crashed event bus: only the singleton the APM
// module's ServiceLocator hands out; nothing posts to it in this app.
package com.instabug.library.core.eventbus;

public class OnSessionCrashedEventBus {

    private static final OnSessionCrashedEventBus INSTANCE = new OnSessionCrashedEventBus();

    public static OnSessionCrashedEventBus getInstance() {
        return INSTANCE;
    }
}
