/*
 * Implemented by the host activity; receives a previewed video's path, possibly null.
 */
package com.belrivan.ui.screens.bluetb.library

interface VideoOpenListener {
    fun onVideoPathChosen(path: String?)
}
