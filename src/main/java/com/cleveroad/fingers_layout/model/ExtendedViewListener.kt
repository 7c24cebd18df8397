package com.cleveroad.fingers_layout.model

import android.view.View

/**
 * Extended view press and release listener.
 */
interface ExtendedViewListener : ViewActionListener {

    /**
     * The defaults do nothing, so implementers override only the events they need.
     */
    override fun onViewPressed(view: View) {
        // do nothing
    }

    override fun onViewReleased(view: View) {
        // do nothing
    }

    override fun onViewMoved(view: View) {
        // do nothing
    }
}
