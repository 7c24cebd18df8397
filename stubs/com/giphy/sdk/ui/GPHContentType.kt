// Stand-in for the Giphy SDK's content tabs: each names the sub-folder of the local catalogue it
// lists ("" = the catalogue folder itself); recents lists the GIFs picked before.
package com.giphy.sdk.ui

@Suppress("EnumEntryName")
enum class GPHContentType(val folder: String) {
    gif(""),
    emoji("emoji"),
    recents("")
}
