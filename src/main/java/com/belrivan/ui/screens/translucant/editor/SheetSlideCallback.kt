/*
 * Bottom-sheet callback with an empty onSlide, so subclasses need only handle state changes.
 */
package com.belrivan.ui.screens.translucant.editor

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

abstract class SheetSlideCallback : BottomSheetBehavior.BottomSheetCallback() {
    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
}
