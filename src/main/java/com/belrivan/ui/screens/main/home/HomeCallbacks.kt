package com.belrivan.ui.screens.main.home

/**
 * Callback interface for the Home screen.
 */
interface HomeCallbacks {
    /** Open the Library screen for video selection. */
    fun onLibraryClicked()

    /** Open the Create screen. */
    fun onCreateClicked()

}
