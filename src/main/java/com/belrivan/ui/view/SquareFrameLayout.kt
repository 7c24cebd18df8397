/*
 * Keeps a FrameLayout square. onMeasure picks one side length from the incoming specs and passes
 * it to FrameLayout as an exact spec for both width and height, so the children are measured
 * inside that square.
 */
package com.belrivan.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class SquareFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : FrameLayout(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // An exact width wins, then an exact height, else the smaller of both sides
        val size = if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
            widthSize
        } else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
            heightSize
        } else if (widthSize < heightSize) {
            widthSize
        } else {
            heightSize
        }
        // Example: with width AT_MOST 500 and height AT_MOST 800, no branch sees EXACTLY, so the
        // smaller side wins and both dimensions go to FrameLayout as EXACTLY 500.
        val measuredSize = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        super.onMeasure(measuredSize, measuredSize)
    }
}
