/*
 * Seven named edit modes, NONE among them; the enum carries no data or behavior.
 */
package com.belrivan.ui.screens.translucant.doodles

enum class EditMode {
    MODE_CREATE_NEW,
    MODE_CHANGE_TIME,
    MODE_CREATED,
    MODE_SELECT_PEN,
    MODE_SELECT_ERASER,
    MODE_SELECT_COLOR,
    NONE
}
