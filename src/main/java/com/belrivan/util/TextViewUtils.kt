package com.belrivan.util

import android.widget.TextView
import androidx.annotation.DrawableRes

/**
 * Extension function for TextView that sets the drawable resources for left, top, right, and bottom
 * sides of the TextView.
 *
 * @param left The drawable resource ID for the left side of the TextView.
 * @param top The drawable resource ID for the top side of the TextView.
 * @param right The drawable resource ID for the right side of the TextView.
 * @param bottom The drawable resource ID for the bottom side of the TextView.
 */
fun TextView.setDrawables(
    @DrawableRes left: Int = 0,
    @DrawableRes top: Int = 0,
    @DrawableRes right: Int = 0,
    @DrawableRes bottom: Int = 0
) {
    // A resource ID of 0 leaves that side empty, so calling with the defaults clears all four
    // drawables. Each drawable is sized to its intrinsic bounds.
    setCompoundDrawablesWithIntrinsicBounds(
        left,
        top,
        right,
        bottom,
    )
}
