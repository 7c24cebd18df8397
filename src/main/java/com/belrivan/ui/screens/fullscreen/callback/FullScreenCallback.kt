/*
 * Marker interface with no members, implemented by FullScreenActivity.
 */
package com.belrivan.ui.screens.fullscreen.callback

interface FullScreenCallback {
}
