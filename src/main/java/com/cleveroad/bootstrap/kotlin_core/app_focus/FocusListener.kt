package com.cleveroad.bootstrap.kotlin_core.app_focus

/**
 * Listener that allows to monitor app lifecycle to check whether the app is visible or not
 */
interface FocusListener {

    /**
     * Called when the App's visibility state changes.
     * Most useful events to handle are [Lifecycle.Event.ON_START] and [Lifecycle.Event.ON_STOP]
     * @param focused true when app is visible to a user as we are in foreground and started, false otherwise
     */
    fun onFocusChanged(focused: Boolean)
}
