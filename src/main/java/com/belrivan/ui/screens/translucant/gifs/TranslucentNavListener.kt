package com.belrivan.ui.screens.translucant.gifs

/**
 * Host of the GIF editor: shows the processed preview clip full screen.
 */
interface TranslucentNavListener {
    fun onVoomiePathChanged(path: String?)
}
