package com.belrivan.ui.screens.translucant.editor

/**
 * Single-method callback; a null path is passed on for the host to ignore.
 */
interface PathListener {
    fun onPathChosen(path: String?)
}
