/*
 * Fits a video to the screen by computing a centered crop rectangle with the display's aspect
 * ratio and storing the screen size, crop size and crop offset on the model.
 */
package com.belrivan.util

import android.content.Context
import com.belrivan.model.VoomieMakeModel

fun VoomieMakeModel.fitToScreen(
    context: Context,
    videoWidth: Int,
    videoHeight: Int
) {
    context
        .resources
        ?.displayMetrics
        ?.let {
            containerWidth = it.widthPixels
            containerHeight = it.heightPixels
            val containerAspectRatio = containerHeight.toFloat() / containerWidth.toFloat()
            val videoAspectRatio = videoHeight.toFloat() / videoWidth.toFloat()

            // Example: screen 1080×2400 (ratio 2.222) and video 1920×1080 (ratio 0.5625) take the
            // middle branch, giving a height of 1080, a width of 1080/2.222 = 486 and startCropX =
            // (1920−486)/2 = 717. Only the offset on the cropped axis is written.
            if (videoAspectRatio > containerAspectRatio) {
                voomieWidth = videoWidth
                voomieHeight = (containerAspectRatio * voomieWidth).toInt()
                startCropY = (videoHeight - voomieHeight) / 2
            } else if (videoAspectRatio < containerAspectRatio) {
                voomieHeight = videoHeight
                voomieWidth = (voomieHeight / containerAspectRatio).toInt()
                startCropX = (videoWidth - voomieWidth) / 2
            } else {
                voomieHeight = videoHeight
                voomieWidth = videoWidth
            }
        }
}
