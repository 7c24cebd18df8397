package com.cleveroad.bootstrap.kotlin_core.app_focus

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Observer of current app focus state
 */
object AppFocusLifecycleObserver : LifecycleObserver {
    /**
     * A set, so a listener added twice is still notified once per event.
     */
    private val listeners = mutableSetOf<FocusListener>()

    fun addListener(listener: FocusListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: FocusListener) {
        listeners.remove(listener)
    }

    /**
     * Called only for lifecycles this object is added to.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        notifyListeners()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        notifyListeners()
    }

    private fun notifyListeners() {
        // Read once so every listener gets the same value: true after ON_START, false after
        // ON_STOP.
        val isInForeground = isAppInForeground()
        listeners.forEach {
            it.onFocusChanged(isInForeground)
        }
    }

    /**
     * Current app is foreground and visible to a user at the moment
     */
    fun isAppInForeground(): Boolean {
        return ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

}
