package com.belrivan.filter

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PointF

import androidx.annotation.StringRes

import com.belrivan.utils.logError
import com.voomie.videolivewallpaper.R

import com.daasuu.gpuv.egl.filter.GlVignetteFilter
import com.daasuu.gpuv.egl.filter.GlWeakPixelInclusionFilter
import com.daasuu.gpuv.egl.filter.GlZoomBlurFilter

import java.io.IOException

import jp.co.cyberagent.android.gpuimage.e.a0
import jp.co.cyberagent.android.gpuimage.e.b0
import jp.co.cyberagent.android.gpuimage.e.b_2
import jp.co.cyberagent.android.gpuimage.e.c0
import jp.co.cyberagent.android.gpuimage.e.c_2
import jp.co.cyberagent.android.gpuimage.e.d0
import jp.co.cyberagent.android.gpuimage.e.d_2
import jp.co.cyberagent.android.gpuimage.e.e0
import jp.co.cyberagent.android.gpuimage.e.e_2
import jp.co.cyberagent.android.gpuimage.e.f0
import jp.co.cyberagent.android.gpuimage.e.f_2
import jp.co.cyberagent.android.gpuimage.e.g0
import jp.co.cyberagent.android.gpuimage.e.g_2
import jp.co.cyberagent.android.gpuimage.e.h0
import jp.co.cyberagent.android.gpuimage.e.i0
import jp.co.cyberagent.android.gpuimage.e.i_2
import jp.co.cyberagent.android.gpuimage.e.j0
import jp.co.cyberagent.android.gpuimage.e.j_2
import jp.co.cyberagent.android.gpuimage.e.k_2
import jp.co.cyberagent.android.gpuimage.e.l
import jp.co.cyberagent.android.gpuimage.e.m
import jp.co.cyberagent.android.gpuimage.e.n
import jp.co.cyberagent.android.gpuimage.e.n0
import jp.co.cyberagent.android.gpuimage.e.o
import jp.co.cyberagent.android.gpuimage.e.o0
import jp.co.cyberagent.android.gpuimage.e.p
import jp.co.cyberagent.android.gpuimage.e.p0
import jp.co.cyberagent.android.gpuimage.e.q
import jp.co.cyberagent.android.gpuimage.e.q0
import jp.co.cyberagent.android.gpuimage.e.r
import jp.co.cyberagent.android.gpuimage.e.s
import jp.co.cyberagent.android.gpuimage.e.t
import jp.co.cyberagent.android.gpuimage.e.u
import jp.co.cyberagent.android.gpuimage.e.v
import jp.co.cyberagent.android.gpuimage.e.w
import jp.co.cyberagent.android.gpuimage.e.x
import jp.co.cyberagent.android.gpuimage.e.y
import jp.co.cyberagent.android.gpuimage.e.z

/* Filter types, each with the string resource of its display name */
enum class FilterType(@StringRes val nameStringRes : Int) {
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

    companion object {
        /* here we returns a new filter according to requested filterType */
        fun createFilter(context: Context, filterType: FilterType) : l {
            return when (filterType) {
                FilterType.NONE -> l()
                FilterType.BILATERAL -> b_2(8.0f)
                FilterType.BOX_BLUR -> c_2()
                FilterType.BRIGHTNESS -> d_2(0.2f)
                FilterType.BULGE_DISTORTION -> e_2()
                FilterType.CGA_COLORSPACE -> f_2()
                FilterType.CONTRAST -> i_2(2.5f)
                FilterType.CROSSHATCH -> j_2()
                FilterType.EXPOSURE -> k_2(1.0f)
                // The group is built from the same filters as SEPIA and VIGNETTE, with VIGNETTE's
                // arguments copied. Changing VIGNETTE's values does not update the group.
                FilterType.FILTER_GROUP -> m(
                    listOf(
                        d0(),
                        o0(PointF(0.5f, 0.5f), floatArrayOf(0.0f, 0.0f, 0.0f), 0.2f, 0.85f)
                    )
                )
                FilterType.GAMMA -> n(2.0f)
                FilterType.GAUSSIAN_BLUR -> o(0.2f)
                FilterType.GRAY_SCALE -> p()
                FilterType.HALFTONE -> q()
                FilterType.HAZE -> r()
                FilterType.HIGHLIGHT_SHADOW -> s(1.0f, 0.0f)
                FilterType.HUE -> t()
                FilterType.INVERT -> g_2()
                // The lookup bitmap is decoded from resources again on every call, on the calling
                // thread.
                FilterType.LOOK_UP_TABLE -> u().apply { w(BitmapFactory.decodeResource(context.resources, R.drawable.lookup_sample)) }
                FilterType.LUMINANCE -> v()
                FilterType.LUMINANCE_THRESHOLD -> w(0.5f)
                FilterType.MONOCHROME -> x(1.0f, floatArrayOf(0.6f, 0.45f, 0.3f, 1.0f))
                FilterType.OPACITY -> y(1.0f)
                FilterType.PIXELATION -> z()
                FilterType.POSTERIZE -> a0()
                FilterType.RGB -> b0(0.0f, 1.0f, 1.0f)
                FilterType.SATURATION -> c0(1.0f)
                FilterType.SEPIA -> d0()
                FilterType.SHARPEN -> e0(4.0f)
                FilterType.SOLARIZE -> f0()
                FilterType.SPHERE_REFRACTION -> g0().apply { w(0.5f) }
                FilterType.SWIRL -> h0()
                // If the asset cannot be opened, the error is logged and the filter is still
                // returned without E having loaded a curve.
                FilterType.TONE_CURVE -> i0().apply {
                    try {
                        E(context.assets.open("acv/tone_cuver_sample.acv"))
                    } catch (e: IOException) {
                        e.logError("FilterType.TONE_CURVE")
                    }
                }
                FilterType.TONE -> j0()
                FilterType.VIBRANCE -> n0(3.0f)
                FilterType.VIGNETTE -> o0(
                    PointF(0.5f, 0.5f),
                    floatArrayOf(0.0f, 0.0f, 0.0f),
                    0.2f,
                    0.85f
                )
                FilterType.WEAK_PIXEL_INCLUSION -> p0()
                FilterType.ZOOM_BLUR -> q0()
            }
        }

        /* returns the video filter matching the requested filter type */
        fun createFilterSource(filter: FilterType, context: Context) : com.daasuu.gpuv.egl.filter.GlFilter {
            return when (filter) {
                FilterType.NONE -> com.daasuu.gpuv.egl.filter.GlFilter()
                FilterType.BILATERAL -> com.daasuu.gpuv.egl.filter.GlBilateralFilter()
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
                FilterType.RGB -> com.daasuu.gpuv.egl.filter.GlRGBFilter().apply { setRed(0.0f) }
                FilterType.SATURATION -> com.daasuu.gpuv.egl.filter.GlSaturationFilter()
                FilterType.SEPIA -> com.daasuu.gpuv.egl.filter.GlSepiaFilter()
                FilterType.SHARPEN -> com.daasuu.gpuv.egl.filter.GlSharpenFilter().apply { setSharpness(4.0f) }
                FilterType.SOLARIZE -> com.daasuu.gpuv.egl.filter.GlSolarizeFilter()
                FilterType.SPHERE_REFRACTION -> com.daasuu.gpuv.egl.filter.GlSphereRefractionFilter()
                FilterType.SWIRL -> com.daasuu.gpuv.egl.filter.GlSwirlFilter()
                // If the asset fails to open, this falls back to the same plain filter as NONE.
                // Only the literal "Error" is logged, not the exception.
                FilterType.TONE_CURVE ->
                    try {
                        com.daasuu.gpuv.egl.filter.GlToneCurveFilter(context.assets.open("acv/tone_cuver_sample.acv"))
                    } catch (e: IOException) {
                        "Error".logError("FilterType.TONE_CURVE")
                        com.daasuu.gpuv.egl.filter.GlFilter()
                    }
                FilterType.TONE -> com.daasuu.gpuv.egl.filter.GlToneFilter()
                FilterType.VIBRANCE -> com.daasuu.gpuv.egl.filter.GlVibranceFilter().apply { setVibrance(3.0f) }
                FilterType.VIGNETTE -> GlVignetteFilter()
                FilterType.WEAK_PIXEL_INCLUSION -> GlWeakPixelInclusionFilter()
                FilterType.ZOOM_BLUR -> GlZoomBlurFilter()
            }
        }
    }
}
