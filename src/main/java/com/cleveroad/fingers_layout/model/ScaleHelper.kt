/*
 * Accumulates pinch scale from a ScaleGestureDetector and reports each new value to the callback.
 * The caller must pass touch events to detector, or nothing happens.
 */
package com.cleveroad.fingers_layout.model

import android.content.Context
import android.view.ScaleGestureDetector

internal data class ScaleHelper(private val context: Context, private val scaleChangedCallback: ScaleChangedListener) {

    var scale = 1f

    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scale *= detector.scaleFactor
            // The scale is clamped to 0.3..3.0 after multiplying. For example, 2.5 times 1.5 gives
            // 3.75, which is stored as 3.0.
            scale = Math.max(MIN_SCALE, Math.min(scale, MAX_SCALE))
            scaleChangedCallback.onScaleChanged(scale)
            return true
        }
    }

    private val scaleDetector = ScaleGestureDetector(context, scaleListener)

    val detector: ScaleGestureDetector
        get() = scaleDetector

    interface ScaleChangedListener {
        fun onScaleChanged(scale: Float)
    }

    companion object {
        private val MAX_SCALE = 3.0f
        private val MIN_SCALE = 0.3f
    }
}
