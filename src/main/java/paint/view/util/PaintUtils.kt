/*
 * Converts dp to pixels by the display density: for example, 4 dp at density 2.5 gives 10 px.
 */
package paint.view.util

import android.content.Context

object PaintUtils {

    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
