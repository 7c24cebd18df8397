/*
 * Callback for reporting a chosen file path, which may be null.
 */
package com.belrivan.ui.screens.translucant.doodles

interface PathCallback {
    fun onPathChosen(filePath: String?)
}
