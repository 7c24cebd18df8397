// Stand-in for the Giphy UI SDK entry point (the Giphy SDK is not served and its catalogue is a
// server): configure() keeps the app context that the local catalogue is read from; the key is kept
// but nothing is sent anywhere. Also remembers the picked GIFs for the "recents" tab.
package com.giphy.sdk.ui

import android.content.Context
import com.giphy.sdk.core.models.Media

object Giphy {
    var apiKey: String? = null
        private set
    var context: Context? = null
        private set
    internal val recents = mutableListOf<Media>()

    fun configure(context: Context, apiKey: String) {
        this.context = context.applicationContext
        this.apiKey = apiKey
    }
}
