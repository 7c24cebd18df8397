/*
 * Maps each filter choice to a display-name string resource and to two separate GPU filter
 * objects: a GPUImage filter from createFilter for images and a gpuv GlFilter from
 * createFilterSource for video. Both factories switch over the enum in exhaustive when
 * expressions, so adding a constant will not compile until both have a branch for it. Every call
 * builds a new filter instance. The LOOK_UP_TABLE and TONE_CURVE branches also read a drawable or
 * an asset through the Context passed in, so that Context must reach the app's resources. The two
 * factories set their parameters independently, and nothing checks that they agree.
 */
package com.belrivan.filter

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PointF

import androidx.annotation.StringRes

import com.belrivan.media.logError
import com.voomie.videolivewallpaper.R

import com.daasuu.gpuv.egl.filter.GlVignetteFilter
import com.daasuu.gpuv.egl.filter.GlWeakPixelInclusionFilter
import com.daasuu.gpuv.egl.filter.GlZoomBlurFilter

import java.io.IOException

import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBilateralBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSolarizeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCGAColorspaceFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSphereRefractionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVibranceFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWeakPixelInclusionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHalftoneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageZoomBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminanceFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminanceThresholdFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOpacityFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter

/* Filter types, each with the string resource of its display name */
enum class FilterType(@StringRes val nameStringRes : Int) {
    /**
     * NONE maps to the base filter class in both factories, the same GlFilter class the video
     * TONE_CURVE branch falls back to when its asset cannot be opened.
     */
    NONE(R.string.filter_none_name),
    BILATERAL(R.string.filter_bilateral_name),
    BOX_BLUR(R.string.filter_box_blue_name),
    BRIGHTNESS(R.string.filter_brightness_name),
    BULGE_DISTORTION(R.string.filter_bulge_distortion_name),
    CGA_COLORSPACE(R.string.filter_cga_color_space_name),
    CONTRAST(R.string.filter_contrast_name),
    CROSSHATCH(R.string.filter_crosshatch_name),
    EXPOSURE(R.string.filter_exposure_name),
    FILTER_GROUP(R.string.filter_filter_group_name),
    GAMMA(R.string.filter_gamma_name),
    GAUSSIAN_BLUR(R.string.filter_gaussian_blur_name),
    GRAY_SCALE(R.string.filter_gray_scale_name),
    HALFTONE(R.string.filter_halftone_name),
    HAZE(R.string.filter_haze_name),
    HIGHLIGHT_SHADOW(R.string.filter_highlight_shadow_name),
    HUE(R.string.filter_hue_name),
    INVERT(R.string.filter_invert_name),
    LOOK_UP_TABLE(R.string.filter_look_up_table_name),
    LUMINANCE(R.string.filter_luminance_name),
    LUMINANCE_THRESHOLD(R.string.filter_luminance_threshold_name),
    MONOCHROME(R.string.filter_monochrome_name),
    OPACITY(R.string.filter_opacity_name),
    PIXELATION(R.string.filter_pixelation_name),
    POSTERIZE(R.string.filter_posterize_name),
    RGB(R.string.filter_rgb_name),
    SATURATION(R.string.filter_saturation_name),
    SEPIA(R.string.filter_sepia_name),
    SHARPEN(R.string.filter_sharpen_name),
    SOLARIZE(R.string.filter_solarize_name),
    SPHERE_REFRACTION(R.string.filter_sphere_refraction_name),
    SWIRL(R.string.filter_swirl_name),
    TONE_CURVE(R.string.filter_tone_curve_name),
    TONE(R.string.filter_tone_name),
    VIBRANCE(R.string.filter_vibrance_name),
    VIGNETTE(R.string.filter_vignette_name),
    WEAK_PIXEL_INCLUSION(R.string.filter_weak_pixel_inclusion_name),
    ZOOM_BLUR(R.string.filter_zoom_blur_name);

    /**
     * Both factories sit on the companion, so callers invoke them on FilterType itself and pass
     * the constant in, rather than calling them on the constant.
     */
    companion object {
        /* here we returns a new filter according to requested filterType */
        fun createFilter(context: Context, filterType: FilterType) : GPUImageFilter {
            // Each branch constructs a new GPUImage filter. The float arguments are that filter's
            // starting parameters, for example BRIGHTNESS starts at 0.2 and CONTRAST at 2.5, and
            // branches with no argument use the library defaults.
            return when (filterType) {
                FilterType.NONE -> GPUImageFilter()
                FilterType.BILATERAL -> GPUImageBilateralBlurFilter(8.0f)
                FilterType.BOX_BLUR -> GPUImageBoxBlurFilter()
                FilterType.BRIGHTNESS -> GPUImageBrightnessFilter(0.2f)
                FilterType.BULGE_DISTORTION -> GPUImageBulgeDistortionFilter()
                FilterType.CGA_COLORSPACE -> GPUImageCGAColorspaceFilter()
                FilterType.CONTRAST -> GPUImageContrastFilter(2.5f)
                FilterType.CROSSHATCH -> GPUImageCrosshatchFilter()
                FilterType.EXPOSURE -> GPUImageExposureFilter(1.0f)
                // The group applies its filters in list order, sepia first and then the vignette
                // on the sepia output. The vignette takes centre (0.5, 0.5), a black colour, start
                // 0.2 and end 0.85, the same values as the VIGNETTE branch below.
                FilterType.FILTER_GROUP -> GPUImageFilterGroup(
                    listOf(
                        GPUImageSepiaToneFilter(),
                        GPUImageVignetteFilter(PointF(0.5f, 0.5f), floatArrayOf(0.0f, 0.0f, 0.0f), 0.2f, 0.85f)
                    )
                )
                FilterType.GAMMA -> GPUImageGammaFilter(2.0f)
                FilterType.GAUSSIAN_BLUR -> GPUImageGaussianBlurFilter(0.2f)
                FilterType.GRAY_SCALE -> GPUImageGrayscaleFilter()
                FilterType.HALFTONE -> GPUImageHalftoneFilter()
                FilterType.HAZE -> GPUImageHazeFilter()
                FilterType.HIGHLIGHT_SHADOW -> GPUImageHighlightShadowFilter(1.0f, 0.0f)
                FilterType.HUE -> GPUImageHueFilter()
                FilterType.INVERT -> GPUImageColorInvertFilter()
                // The lookup image is decoded from the drawable on every call, so each returned
                // filter gets its own newly allocated bitmap.
                FilterType.LOOK_UP_TABLE -> GPUImageLookupFilter().apply { setBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.lookup_sample)) }
                FilterType.LUMINANCE -> GPUImageLuminanceFilter()
                FilterType.LUMINANCE_THRESHOLD -> GPUImageLuminanceThresholdFilter(0.5f)
                // Intensity 1.0 and a four-component colour array, while the video MONOCHROME
                // branch keeps its class defaults.
                FilterType.MONOCHROME -> GPUImageMonochromeFilter(1.0f, floatArrayOf(0.6f, 0.45f, 0.3f, 1.0f))
                FilterType.OPACITY -> GPUImageOpacityFilter(1.0f)
                FilterType.PIXELATION -> GPUImagePixelationFilter()
                FilterType.POSTERIZE -> GPUImagePosterizeFilter()
                // Red 0 with green and blue at 1 scales the red channel to zero and leaves the
                // other two unchanged.
                FilterType.RGB -> GPUImageRGBFilter(0.0f, 1.0f, 1.0f)
                FilterType.SATURATION -> GPUImageSaturationFilter(1.0f)
                FilterType.SEPIA -> GPUImageSepiaToneFilter()
                FilterType.SHARPEN -> GPUImageSharpenFilter(4.0f)
                FilterType.SOLARIZE -> GPUImageSolarizeFilter()
                // The radius is set through apply after construction, so the object returned
                // already carries radius 0.5.
                FilterType.SPHERE_REFRACTION -> GPUImageSphereRefractionFilter().apply { setRadius(0.5f) }
                FilterType.SWIRL -> GPUImageSwirlFilter()
                // If the asset cannot be opened, the error is logged and the filter is still
                // returned without a curve.
                FilterType.TONE_CURVE -> GPUImageToneCurveFilter().apply {
                    try {
                        // The path is relative to the assets folder, and createFilterSource opens
                        // the same file, so renaming the asset means changing both.
                        setFromCurveFileInputStream(context.assets.open("acv/tone_cuver_sample.acv"))
                    } catch (e: IOException) {
                        e.logError("FilterType.TONE_CURVE")
                    }
                }
                FilterType.TONE -> GPUImageToonFilter()
                FilterType.VIBRANCE -> GPUImageVibranceFilter(3.0f)
                // Same parameters as the vignette inside FILTER_GROUP; each is written out
                // separately, so changing one does not change the other.
                FilterType.VIGNETTE -> GPUImageVignetteFilter(
                    PointF(0.5f, 0.5f),
                    floatArrayOf(0.0f, 0.0f, 0.0f),
                    0.2f,
                    0.85f
                )
                FilterType.WEAK_PIXEL_INCLUSION -> GPUImageWeakPixelInclusionFilter()
                FilterType.ZOOM_BLUR -> GPUImageZoomBlurFilter()
            }
        }

        /* returns the video filter matching the requested filter type */
        fun createFilterSource(filter: FilterType, context: Context) : com.daasuu.gpuv.egl.filter.GlFilter {
            // Takes its arguments in the opposite order to createFilter. Only some branches call a
            // setter. The rest, among them EXPOSURE, GAUSSIAN_BLUR, HIGHLIGHT_SHADOW,
            // LUMINANCE_THRESHOLD, MONOCHROME, OPACITY, SATURATION and the vignette, keep the gpuv
            // class defaults, where createFilter passes explicit values. For those types the video
            // result therefore depends on the defaults and can differ from the image result.
            return when (filter) {
                FilterType.NONE -> com.daasuu.gpuv.egl.filter.GlFilter()
                FilterType.BILATERAL -> com.daasuu.gpuv.egl.filter.GlBilateralFilter()
                // Blur size 0.5 is set only on the video side; the image BOX_BLUR branch uses the
                // library default.
                FilterType.BOX_BLUR -> com.daasuu.gpuv.egl.filter.GlBoxBlurFilter().apply { setBlurSize(0.5f) }
                // The values passed to the setters here (0.2, 2.5, 2.0, 0.0, 4.0, 3.0) match the ones
                // createFilter uses for the same types. Keep them in step.
                FilterType.BRIGHTNESS -> com.daasuu.gpuv.egl.filter.GlBrightnessFilter().apply { setBrightness(0.2f) }
                FilterType.BULGE_DISTORTION -> com.daasuu.gpuv.egl.filter.GlBulgeDistortionFilter()
                FilterType.CGA_COLORSPACE -> com.daasuu.gpuv.egl.filter.GlCGAColorspaceFilter()
                FilterType.CONTRAST -> com.daasuu.gpuv.egl.filter.GlContrastFilter().apply { setContrast(2.5f) }
                FilterType.CROSSHATCH -> com.daasuu.gpuv.egl.filter.GlCrosshatchFilter()
                FilterType.EXPOSURE -> com.daasuu.gpuv.egl.filter.GlExposureFilter()
                // The group pairs the SEPIA source (GlSepiaFilter) with the VIGNETTE source (GlVignetteFilter), like the
                // group in createFilter.
                FilterType.FILTER_GROUP -> com.daasuu.gpuv.egl.filter.GlFilterGroup(com.daasuu.gpuv.egl.filter.GlSepiaFilter(), GlVignetteFilter())
                FilterType.GAMMA -> com.daasuu.gpuv.egl.filter.GlGammaFilter().apply { setGamma(2.0f) }
                FilterType.GAUSSIAN_BLUR -> com.daasuu.gpuv.egl.filter.GlGaussianBlurFilter()
                FilterType.GRAY_SCALE -> com.daasuu.gpuv.egl.filter.GlGrayScaleFilter()
                FilterType.HALFTONE -> com.daasuu.gpuv.egl.filter.GlHalftoneFilter()
                FilterType.HAZE -> com.daasuu.gpuv.egl.filter.GlHazeFilter()
                FilterType.HIGHLIGHT_SHADOW -> com.daasuu.gpuv.egl.filter.GlHighlightShadowFilter()
                FilterType.HUE -> com.daasuu.gpuv.egl.filter.GlHueFilter()
                FilterType.INVERT -> com.daasuu.gpuv.egl.filter.GlInvertFilter()
                // The bitmap is decoded on every call and passed to the constructor, as in
                // createFilter.
                FilterType.LOOK_UP_TABLE -> com.daasuu.gpuv.egl.filter.GlLookUpTableFilter(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.lookup_sample
                    )
                )
                FilterType.LUMINANCE -> com.daasuu.gpuv.egl.filter.GlLuminanceFilter()
                FilterType.LUMINANCE_THRESHOLD -> com.daasuu.gpuv.egl.filter.GlLuminanceThresholdFilter()
                FilterType.MONOCHROME -> com.daasuu.gpuv.egl.filter.GlMonochromeFilter()
                FilterType.OPACITY -> com.daasuu.gpuv.egl.filter.GlOpacityFilter()
                FilterType.PIXELATION -> com.daasuu.gpuv.egl.filter.GlPixelationFilter()
                FilterType.POSTERIZE -> com.daasuu.gpuv.egl.filter.GlPosterizeFilter()
                // Only red is set to 0. Green and blue stay at the class defaults, while
                // createFilter passes 1 for both.
                FilterType.RGB -> com.daasuu.gpuv.egl.filter.GlRGBFilter().apply { setRed(0.0f) }
                FilterType.SATURATION -> com.daasuu.gpuv.egl.filter.GlSaturationFilter()
                FilterType.SEPIA -> com.daasuu.gpuv.egl.filter.GlSepiaFilter()
                FilterType.SHARPEN -> com.daasuu.gpuv.egl.filter.GlSharpenFilter().apply { setSharpness(4.0f) }
                FilterType.SOLARIZE -> com.daasuu.gpuv.egl.filter.GlSolarizeFilter()
                FilterType.SPHERE_REFRACTION -> com.daasuu.gpuv.egl.filter.GlSphereRefractionFilter()
                FilterType.SWIRL -> com.daasuu.gpuv.egl.filter.GlSwirlFilter()
                // If opening the asset throws, the branch logs the fixed text Error instead of the
                // exception and returns a plain GlFilter. The video then shows no tone curve
                // rather than failing.
                FilterType.TONE_CURVE ->
                    try {
                        com.daasuu.gpuv.egl.filter.GlToneCurveFilter(context.assets.open("acv/tone_cuver_sample.acv"))
                    } catch (e: IOException) {
                        "Error".logError("FilterType.TONE_CURVE")
                        com.daasuu.gpuv.egl.filter.GlFilter()
                    }
                FilterType.TONE -> com.daasuu.gpuv.egl.filter.GlToneFilter()
                FilterType.VIBRANCE -> com.daasuu.gpuv.egl.filter.GlVibranceFilter().apply { setVibrance(3.0f) }
                // Uses the imported short names; these are the same gpuv classes the other
                // branches spell out in full.
                FilterType.VIGNETTE -> GlVignetteFilter()
                FilterType.WEAK_PIXEL_INCLUSION -> GlWeakPixelInclusionFilter()
                FilterType.ZOOM_BLUR -> GlZoomBlurFilter()
            }
        }
    }
}
