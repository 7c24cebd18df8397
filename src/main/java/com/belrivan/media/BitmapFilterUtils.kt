package com.belrivan.media

import android.content.Context
import android.graphics.Bitmap
import com.belrivan.filter.FilterType
import jp.co.cyberagent.android.gpuimage.GPUImage

fun applyFilter(context: Context, bitmap: Bitmap, filterType: FilterType): Bitmap {
    val gpuImage = GPUImage(context.applicationContext)

    // Set the specified filter programmatically
    val filter = FilterType.createFilter(context, filterType)
    gpuImage.setFilter(filter)

    // Take the source and apply filter to it then return the output bitmap
    val result = gpuImage.getBitmapWithFilterApplied(bitmap)

    // Falls back to the unfiltered input when no bitmap comes back.
    return result ?: bitmap
}

fun nanoTime(): Long = System.nanoTime()
