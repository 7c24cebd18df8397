/*
 * Resolves a color resource to a color int through the application context.
 */
package app.ext

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun Context.getColorCompat(@ColorRes color: Int): Int {
    return ContextCompat.getColor(applicationContext, color)
}
