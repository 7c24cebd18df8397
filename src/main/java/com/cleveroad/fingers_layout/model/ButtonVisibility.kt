package com.cleveroad.fingers_layout.model

/**
 * Button visibility option.
 */
internal enum class ButtonVisibility {
    /**
     * Button should be visible.
     */
    SHOW_BUTTON,

    /**
     * Button should be hidden.
     */
    HIDE_BUTTON
}
