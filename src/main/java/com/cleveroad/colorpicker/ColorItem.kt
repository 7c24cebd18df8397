package com.cleveroad.colorpicker

import androidx.annotation.ColorInt

/**
 * One swatch of the colour list: its colour and the colour of the ring shown while it is checked.
 */
class ColorItem(@ColorInt val color: Int, @ColorInt val checkedColor: Int) {
    var isChecked = false
}
