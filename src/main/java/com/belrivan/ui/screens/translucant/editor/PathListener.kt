package com.belrivan.ui.screens.translucant.editor

/**
 * Single-method callback whose path argument is non-null under Kotlin typing.
 */
interface PathListener {
    fun onPathChosen(path: String)
}
