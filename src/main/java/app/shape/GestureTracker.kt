/*
 * Base for touch handlers: onTouchEvent records the first pointer's position and action, turns
 * isEnabled back on, then passes the event to the subclass's handleEvent.
 */
package app.shape

import android.view.MotionEvent

abstract class GestureTracker {
    protected var isEnabled: Boolean = true
    /**
     * These stay at -1 until the first event is recorded.
     */
    protected var lastX = -1.0f
        private set
    protected var lastY = -1.0f
        private set
    private var lastAction = -1

    open fun onTouchEvent(event: MotionEvent): Boolean {
        recordEvent(event)
        return handleEvent(event)
    }

    open fun recordEvent(event: MotionEvent) {
        isEnabled = true
        lastAction = event.actionMasked
        lastX = event.getX(0)
        lastY = event.getY(0)
    }

    abstract fun handleEvent(motionEvent: MotionEvent): Boolean
}
