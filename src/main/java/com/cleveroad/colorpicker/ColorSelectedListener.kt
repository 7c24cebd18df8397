package com.cleveroad.colorpicker

import androidx.annotation.ColorInt

interface ColorSelectedListener {

    /**
     * Called when a swatch is tapped.
     */
    fun onColorSelected(@ColorInt color: Int)
}
