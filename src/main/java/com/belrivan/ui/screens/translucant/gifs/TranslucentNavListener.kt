package com.belrivan.ui.screens.translucant.gifs

/**
 * Host (TranslucentActivity) side of a sub-editor: plays the processed clip at path.
 */
interface TranslucentNavListener {
    fun onPathChosen(path: String?)
}
