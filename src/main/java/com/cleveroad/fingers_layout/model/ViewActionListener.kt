package com.cleveroad.fingers_layout.model

import android.view.View

/**
 * View action listener.
 */
interface ViewActionListener {

    /**
     * On view pressed event handler.
     */
    fun onViewPressed(view: View)

    /**
     * On view released event handler.
     */
    fun onViewReleased(view: View)

    /**
     * On view moved event handler.
     */
    fun onViewMoved(view: View)
}
