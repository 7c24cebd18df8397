/*
 * Lists the bundled font files as 38 paths relative to the assets root, with Roboto Regular first.
 * Each call builds a new array, so a caller that changes its copy does not affect other callers.
 * Code that picks a font by position depends on this order, so new entries are safest added at the
 * end.
 */
package com.belrivan.ui.screens.translucant.editor

object FontAssets {
    fun fontPaths() = arrayOf(
        "fonts/roboto_regular.ttf", "fonts/indie_flower.ttf", "fonts/lora_bold.ttf",
        "fonts/lora_bold_italic.ttf", "fonts/lora_italic.ttf", "fonts/lora_regular.ttf",
        "fonts/noto_nans_italic.ttf", "fonts/noto_sans_bold.ttf", "fonts/noto_sans_bold_italic.ttf",
        "fonts/noto_sans_regular.ttf", "fonts/playfair_display_black.ttf", "fonts/playfair_display_black_italic.ttf",
        "fonts/playfair_display_bold.ttf", "fonts/playfair_display_bold_italic.ttf",
        "fonts/playfair_display_italic.ttf", "fonts/playfair_display_regular.ttf", "fonts/raleway_black.ttf",
        "fonts/raleway_black_italic.ttf", "fonts/raleway_bold.ttf", "fonts/raleway_bold_italic.ttf",
        "fonts/raleway_extra_bold.ttf", "fonts/raleway_extra_bold_italic.ttf", "fonts/raleway_extra_light.ttf",
        "fonts/raleway_extra_light_italic.ttf", "fonts/raleway_italic.ttf", "fonts/raleway_light.ttf",
        "fonts/raleway_light_italic.ttf", "fonts/raleway_medium.ttf", "fonts/raleway_medium_italic.ttf",
        "fonts/raleway_regular.ttf", "fonts/raleway_semi_bold.ttf", "fonts/raleway_semi_bold_italic.ttf",
        "fonts/raleway_thin.ttf", "fonts/raleway_thin_italic.ttf", "fonts/roboto_slab_bold.ttf",
        "fonts/roboto_slab_light.ttf", "fonts/roboto_slab_regular.ttf", "fonts/roboto_slab_thin.ttf"
    )
}
