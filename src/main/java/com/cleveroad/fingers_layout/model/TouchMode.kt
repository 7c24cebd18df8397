package com.cleveroad.fingers_layout.model

/**
 * Touch mode type.
 */
internal enum class TouchMode {
    /**
     * Nothing should happen.
     */
    NO_ACTION,
    /**
     * View should be dragged.
     */
    DRAG,
    /**
     * View scale and rotate should happen.
     */
    SCALE_ROTATE,
    /**
     * View should be marked as deleting.
     */
    DELETE_VIEW
}
