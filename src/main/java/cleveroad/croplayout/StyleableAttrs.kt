/*
 * Gives the CropLayout styleable array and its attribute indices short names.
 */
package cleveroad.croplayout

import com.voomie.videolivewallpaper.R

/**
 * Attributes of CropLayout (res/values/attrs_editor.xml) and their indices.
 */
object StyleableAttrs {
    val CROP_LAYOUT: IntArray = R.styleable.CropLayout
    /**
     * Each index is meant for a TypedArray obtained with CROP_LAYOUT, not with any other array.
     */
    const val BORDER_WIDTH = R.styleable.CropLayout_cropBorderWidth
    const val BORDER_COLOR = R.styleable.CropLayout_cropBorderColor
    const val CORNER_WIDTH = R.styleable.CropLayout_cropCornerWidth
    const val CORNER_LENGTH = R.styleable.CropLayout_cropCornerLength
    const val CORNER_COLOR = R.styleable.CropLayout_cropCornerColor
    const val OVERLAY_COLOR = R.styleable.CropLayout_cropOverlayColor
}
