package com.cleveroad.fingers_layout.model

import android.view.View

/**
 * Receiver of on view click event.
 */
interface ViewClickListener {

    /**
     * Notify of on view click event.
     */
    fun onViewClick(view: View)
}
