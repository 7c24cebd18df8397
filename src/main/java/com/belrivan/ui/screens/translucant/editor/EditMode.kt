/*
 * Editor modes for creating, styling and editing words, changing time, or none.
 */
package com.belrivan.ui.screens.translucant.editor

enum class EditMode {
    MODE_CREATE_WORD, MODE_ON_EDIT_STYLE, MODE_EDIT_WORD, MODE_CHANGE_TIME, NONE
}
