// Stand-in for the Giphy SDK's dialog settings: the tabs to show and the setting that names the
// local GIF catalogue (an assets folder shipped with the app) that replaces the Giphy server.
package com.giphy.sdk.ui

data class GPHSettings(
    val mediaTypes: Array<GPHContentType> = arrayOf(GPHContentType.gif),
    val catalogueFolder: String = "giphy"
)
