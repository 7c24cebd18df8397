/*
 * Display modes stored in AppPrefs.voomieOption, one per home-screen radio button.
 */
package com.belrivan.ui.screens.main.home

enum class WallpaperMode {
    LOOP,
    FREEZE,
    ALL,
}
