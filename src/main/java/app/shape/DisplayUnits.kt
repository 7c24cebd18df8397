/*
 * Converts between pixels and sp using the context's display metrics, or the system's when the
 * context is null; the two functions are inverses.
 */
package app.shape

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

fun pixelsToSp(context: Context?, pixels: Float): Float {
    val scaledDensity = (context?.resources ?: Resources.getSystem()).displayMetrics.scaledDensity
    return pixels / scaledDensity
}

fun spToPixels(context: Context?, sp: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, sp, (context?.resources ?: Resources.getSystem()).displayMetrics
    )
}
