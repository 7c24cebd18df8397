// Stand-in for the GL video filters of GPUVideo-android (com.daasuu.gpuv.egl.filter), which are not
// served: plain classes under their real names that keep the values set on them; nothing is drawn.
package com.daasuu.gpuv.egl.filter

import android.graphics.Bitmap
import java.io.InputStream

/**
 * These classes only hold their settings and never touch a frame, unlike GPUVideo-android's
 * filters, which draw with OpenGL shaders.
 */
open class GlFilter

class GlBilateralFilter : GlFilter()
class GlBoxBlurFilter : GlFilter() {
    var blurSize = 1f
        private set
    fun setBlurSize(blurSize: Float) { this.blurSize = blurSize }
}
class GlBrightnessFilter : GlFilter() {
    var brightness = 0f
        private set
    fun setBrightness(brightness: Float) { this.brightness = brightness }
}
class GlBulgeDistortionFilter : GlFilter()
class GlCGAColorspaceFilter : GlFilter()
class GlContrastFilter : GlFilter() {
    var contrast = 1f
        private set
    fun setContrast(contrast: Float) { this.contrast = contrast }
}
class GlCrosshatchFilter : GlFilter()
class GlExposureFilter : GlFilter()
class GlFilterGroup(vararg val filters: GlFilter) : GlFilter()
class GlGammaFilter : GlFilter() {
    var gamma = 1f
        private set
    fun setGamma(gamma: Float) { this.gamma = gamma }
}
class GlGaussianBlurFilter : GlFilter()
class GlGrayScaleFilter : GlFilter()
class GlHalftoneFilter : GlFilter()
class GlHazeFilter : GlFilter()
class GlHighlightShadowFilter : GlFilter()
class GlHueFilter : GlFilter()
class GlInvertFilter : GlFilter()
class GlLookUpTableFilter(val lookupTable: Bitmap?) : GlFilter()
class GlLuminanceFilter : GlFilter()
class GlLuminanceThresholdFilter : GlFilter()
class GlMonochromeFilter : GlFilter()
class GlOpacityFilter : GlFilter()
class GlPixelationFilter : GlFilter()
class GlPosterizeFilter : GlFilter()
class GlRGBFilter : GlFilter() {
    var red = 1f
        private set
    fun setRed(red: Float) { this.red = red }
}
class GlSaturationFilter : GlFilter()
class GlSepiaFilter : GlFilter()
class GlSharpenFilter : GlFilter() {
    var sharpness = 0f
        private set
    fun setSharpness(sharpness: Float) { this.sharpness = sharpness }
}
class GlSolarizeFilter : GlFilter()
class GlSphereRefractionFilter : GlFilter()
class GlSwirlFilter : GlFilter()
/**
 * The curve file's bytes are only kept here, not parsed into curves.
 */
class GlToneCurveFilter(input: InputStream) : GlFilter() {
    val curve: ByteArray = input.use { it.readBytes() }
}
class GlToneFilter : GlFilter()
class GlVibranceFilter : GlFilter() {
    var vibrance = 0f
        private set
    fun setVibrance(vibrance: Float) { this.vibrance = vibrance }
}
class GlVignetteFilter : GlFilter()
class GlWeakPixelInclusionFilter : GlFilter()
class GlZoomBlurFilter : GlFilter()
