/*
 * Pairs a filter type with its bitmap, compared and hashed by both as a data class.
 */
package com.belrivan.editor.model

import android.graphics.Bitmap
import com.belrivan.filter.FilterType

data class Filter(val filterType: FilterType, val bitmap:Bitmap)
