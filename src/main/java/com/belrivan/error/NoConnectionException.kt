/*
 * Exception carrying the localized no-connection string as its message, looked up once when the
 * companion initializes.
 */
package com.belrivan.error

import com.belrivan.VApp
import com.voomie.videolivewallpaper.R

class NoConnectionException : Exception() {
    override val message: String = noConnectionMessage

    companion object {
        private val noConnectionMessage = VApp.instance.getString(R.string.no_connection_error)
    }
}
