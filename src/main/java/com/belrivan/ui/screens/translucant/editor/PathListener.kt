package com.belrivan.ui.screens.translucant.editor

/**
 * Single-method callback with the chosen path (null when there is none).
 */
interface PathListener {
    fun onPathChosen(path: String?)
}
